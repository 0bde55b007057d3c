package norrador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

import javax.bluetooth.L2CAPConnection;

import org.junit.Test;

/**
 * The rules the Bluetooth exchange rests on: what a packet of L2capSyncTask carries, the profile
 * and the board as sent.
 */
public class TransferRulesTest {

    /**
     * Both MTUs of the test link and the length of every packet, so a payload given to lastChunk
     * must be under 512 bytes to leave room for its newline.
     */
    private static final int PACKET_SIZE = 512;

    /** A packet as L2capSyncTask.sendChunk sends the last part of a payload. */
    private static byte[] lastChunk(byte[] payload) {
        byte[] packet = new byte[PACKET_SIZE];
        System.arraycopy(payload, 0, packet, 0, payload.length);
        packet[payload.length] = '\n';
        return packet;
    }

    /** One end of a link: what is sent on it is queued for the other end to receive. */
    private static L2CAPConnection link(final LinkedList<byte[]> packets) {
        return new L2CAPConnection() {
            public int getTransmitMTU() { return PACKET_SIZE; }
            public int getReceiveMTU() { return PACKET_SIZE; }
            // Cloned so a sender reusing its buffer cannot change a packet already queued.
            public void send(byte[] data) { packets.add(data.clone()); }
            public int receive(byte[] data) {
                // remove throws NoSuchElementException when nothing is queued; data must hold a
                // whole packet.
                byte[] packet = packets.remove();
                System.arraycopy(packet, 0, data, 0, packet.length);
                return packet.length;
            }
            public boolean ready() { return !packets.isEmpty(); }
            public void close() { }
        };
    }

    /**
     * A null value only reads the field, so this cannot set a field to null; the value is returned
     * either way.
     */
    private static Object field(L2capSyncTask task, String name, Object value) throws Exception {
        Field field = L2capSyncTask.class.getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) {
            field.set(task, value);
        }
        return field.get(task);
    }

    private static Object step(L2capSyncTask task, String name) throws Exception {
        Method method = L2capSyncTask.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(task);
    }

    private static byte[] utf(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF puts a two-byte big-endian length first: 0x0A05 characters of 'x' give 2567
        // bytes starting 0x0A 0x05.
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    @Test
    public void movePacketsAreFramedPaddedAndCounted() {
        PacketBuffer out = new PacketBuffer();
        out.setClock(41900);
        out.addMove(1, 10);
        out.addMove(2, 0);
        // Padded with '0' up to the full 512 bytes.
        byte[] packet = out.toPacket(PACKET_SIZE, (byte) '0');
        assertEquals(PACKET_SIZE, packet.length);
        assertEquals('M', packet[0]);
        assertEquals('0', packet[10]);
        assertEquals('0', packet[PACKET_SIZE - 1]);

        PacketBuffer in = new PacketBuffer();
        in.setData(packet);
        assertEquals(41900, in.getClock());
        assertEquals(2, in.getCount());
        assertEquals(1, in.getPlayer(0));
        assertEquals(10, in.getColumn(0));
        assertEquals(2, in.getPlayer(1));
        assertEquals(0, in.getColumn(1));

        // Sent: the next packet starts empty.
        out.setOutgoing(true);
        out.setOutgoing(false);
        assertFalse(out.hasOutgoing());
        assertEquals(0, out.getCount());

        // A command of the link (CM_SEND_SDATA 1, as sendCommand writes it) carries no moves.
        byte[] command = new byte[PACKET_SIZE];
        java.util.Arrays.fill(command, (byte) '0');
        // Four marker bytes open a command packet and byte 11 holds the command; it reads as no
        // moves and clock -1.
        command[0] = command[1] = command[2] = (byte) 0xFF;
        command[3] = (byte) 0xFA;
        command[11] = 1;
        in.setData(command);
        assertEquals(0, in.getCount());
        assertEquals(-1, in.getClock());
    }

    @Test
    public void profileSurvivesThePacketsAsSentAndAsStored() throws Exception {
        Settings mine = new Settings();
        // Ten is the newline byte: a 10-letter name and values of 10 are in the bytes.
        mine.setPlayerName("Anna_Maria");
        mine.setSoundVolume(10);
        mine.setSelection(0x1B);
        mine.setMode(3L);
        mine.setEmail("a@b.org");
        byte[] profile = mine.toBytes();
        // No profile byte may be a newline, as the newline lastChunk adds marks where the profile
        // ends.
        for (int i = 0; i < profile.length; i++) {
            assertTrue(profile[i] != '\n');
        }
        byte[] packet = lastChunk(profile);

        Settings received = new Settings();
        assertTrue(received.load(packet));
        assertEquals("Anna_Maria", received.getPlayerName());
        assertEquals(10, received.getSoundVolume());
        assertEquals(0x1B, received.getThemeId());
        // The e-mail is set but does not travel: the receiver has none, yet both sides' toBytes
        // match.
        assertEquals("", received.getEmail());
        assertArrayEquals(profile, received.toBytes());

        // Dropping the last three bytes must make load refuse the profile.
        byte[] cut = new byte[profile.length - 3];
        System.arraycopy(profile, 0, cut, 0, cut.length);
        assertFalse(new Settings().load(lastChunk(cut)));
    }

    @Test
    public void textIsCountedToItsEndAndTheServerWaitsForTheEcho() throws Exception {
        Phone.start();
        // A board of 0x0A05 characters: the first byte of its length is a newline byte.
        StringBuffer text = new StringBuffer();
        while (text.length() < 0x0A05) {
            text.append('x');
        }
        LinkedList<byte[]> packets = new LinkedList<byte[]>();
        L2capSyncTask sender = new L2capSyncTask(null, null, link(packets));
        byte[] sent = utf(text.toString());
        field(sender, "pendingData", sent);
        field(sender, "pendingLength", (long) sent.length);
        while (((Long) field(sender, "pendingLength", null)).longValue() > 0) {
            assertTrue((Boolean) step(sender, "sendChunk"));
        }
        assertEquals(6, packets.size());
        L2capSyncTask receiver = new L2capSyncTask(null, null, link(packets));
        // The receiver is given the expected total before any packet arrives.
        field(receiver, "targetLength", (long) sent.length);
        while (!packets.isEmpty()) {
            assertTrue((Boolean) step(receiver, "receiveData"));
        }
        assertEquals((long) sent.length, field(receiver, "receivedLength", null));
        // CM_SEND_SDATA: the whole text has come.
        assertEquals(-6, field(receiver, "statusCode", null));

        // Step 18: the server has sent its board and goes on only on the client's echo.
        field(receiver, "state", 18);
        field(receiver, "nextState", 18);
        field(receiver, "statusCode", -13);
        step(receiver, "stepServer");
        assertEquals(18, field(receiver, "state", null));
    }

    @Test
    public void boardArrivesWithThePlayersSwapped() throws Exception {
        InterPhace app = Phone.start();
        app.getSettings().setPlayerName("Host");
        GameInterface host = new GameInterface();
        host.start(GameInterface.MODE_NETWORK, 0, 2);
        host.applyProfile("Guest");
        String sent = host.toXml();
        assertTrue(sent.endsWith("<END>"));

        GameInterface guest = new GameInterface();
        assertEquals("<END>", guest.parseXml(sent));
        assertEquals("Host", guest.getOpponentName());
        // The 22 pages swap halves: the host's page i is the guest's page (i + 11) % 22, so page 3
        // becomes 14.
        for (int i = 0; i < 22; i++) {
            assertEquals(host.getPage(i).toXml(), guest.getPage((i + 11) % 22).toXml());
        }
        // Only the host's summaries are rebuilt; the guest's must already match after parseXml.
        host.rebuildSummaries();
        assertArrayEquals(host.getSummary(3), guest.getSummary(14));

        // The same moves give the same ports, each phone seeing itself as player one.
        guest.setPushValues(true, 67);
        host.setPushValues(false, 67);
        for (int column = 0; column < 11; column++) {
            // Each move is fired as the opposite side on the other phone, since each sees itself
            // as player one.
            assertEquals(host.fire(column % 2 == 0, column), guest.fire(column % 2 != 0, column));
        }
        host.tick(2500);
        guest.tick(2500);
        for (int column = 0; column < 11; column++) {
            int owner = host.getPortOwner(column);
            // Owner 0 stays 0; owners 1 and 2 swap, as 3 - 1 = 2 and 3 - 2 = 1.
            assertEquals(owner == 0 ? 0 : 3 - owner, guest.getPortOwner(column));
        }
        assertEquals(host.winnerId(), guest.winnerId());

        // A board cut short or with a node id that is not a number is refused; one naming a node
        // that is not there throws, for the transfer's step to catch.
        assertEquals("", new GameInterface().parseXml(sent.substring(0, sent.length() / 2)));
        assertThrows(RuntimeException.class, () -> new GameInterface().parseXml(sent.replaceFirst("I\\d+/I", "I999/I")));
        assertEquals("", new GameInterface().parseXml(sent.replaceFirst("i1/i", "ix/i")));
        GameInterface units = new GameInterface();
        assertEquals("<END>", units.parseReplyXml(host.offensivePushesXml() + "<END>"));
        assertEquals("", units.parseReplyXml("<PU><PUID>1</PUID></PU><END>"));
    }
}

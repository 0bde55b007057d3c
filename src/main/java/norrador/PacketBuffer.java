package norrador;

/**
 * The moves exchanged during network play, one packet a frame in each direction. A packet is the
 * marker 'M', the sender's game clock (4 bytes), the number of moves (1 byte) and two bytes a
 * move (the player as the sender sees it, 1 or 2, then the column), padded to the packet size.
 * Any other packet (a command of the link) carries no moves.
 */
public final class PacketBuffer
{
    private static final byte MARKER = 'M';
    /**
     * The marker, 4 clock bytes and 1 count byte.
     */
    private static final int HEADER = 6;
    private static final int MAX_MOVES = 32;

    private byte[] moves = new byte[MAX_MOVES * 2];
    private int count = 0;
    private int clock = 0;
    private boolean received = false;
    private boolean outgoing = false;

    /**
     * Reads a received packet (L2capSyncTask.receiveInto's whole buffer); a packet of another
     * kind gives no moves and the clock -1.
     */
    public final void setData(byte[] _data)
    {
        // Reset before reading, so a packet of another kind leaves no moves and the clock -1.
        count = 0;
        clock = -1;
        if (_data[0] == MARKER)
        {
            // Big-endian, as toPacket writes it. The masks stop sign extension, for example bytes
            // 00 00 01 2C give 300.
            clock = ((_data[1] & 0xFF) << 24) | ((_data[2] & 0xFF) << 16)
                | ((_data[3] & 0xFF) << 8) | (_data[4] & 0xFF);
            // Read unsigned, 0 to 255. The copy needs count at most MAX_MOVES and the data at
            // least HEADER + count * 2 bytes long.
            count = _data[5] & 0xFF;
            System.arraycopy(_data, HEADER, moves, 0, count * 2);
        }
    }

    public final void setReceived(boolean _received)
    {
        received = _received;
    }

    public final boolean isReceived()
    {
        return received;
    }

    public final boolean hasOutgoing()
    {
        return outgoing;
    }

    /**
     * Marks the packet for sending; once sent (false) its moves are cleared for the next one.
     */
    public final void setOutgoing(boolean _outgoing)
    {
        outgoing = _outgoing;
        // Setting true keeps the moves; only a sent packet is emptied.
        if (!_outgoing)
        {
            count = 0;
        }
    }

    /**
     * Adds a move to the packet being built. A frame adds at most one move of each process unit
     * and one of the player's own, far fewer than MAX_MOVES.
     */
    public final void addMove(int _player, int _column)
    {
        // No bound is checked here. Player and column are stored as signed bytes, so only values 0
        // to 127 read back unchanged.
        moves[count * 2] = (byte) _player;
        moves[count * 2 + 1] = (byte) _column;
        count++;
    }

    public final void setClock(int _clock)
    {
        clock = _clock;
    }

    public final int getClock()
    {
        return clock;
    }

    public final int getCount()
    {
        return count;
    }

    public final int getPlayer(int _index)
    {
        return moves[_index * 2];
    }

    public final int getColumn(int _index)
    {
        return moves[_index * 2 + 1];
    }

    /**
     * The packet as sent: the header and the moves, then _pad up to _size bytes.
     */
    public final byte[] toPacket(int _size, byte _pad)
    {
        // _size must be at least HEADER + count * 2, for example 10 bytes for 2 moves, or the copy
        // throws.
        byte[] packet = new byte[_size];
        packet[0] = MARKER;
        packet[1] = (byte) (clock >> 24);
        packet[2] = (byte) (clock >> 16);
        packet[3] = (byte) (clock >> 8);
        packet[4] = (byte) clock;
        // Written as one byte; setData reads it back unsigned.
        packet[5] = (byte) count;
        System.arraycopy(moves, 0, packet, HEADER, count * 2);
        for (int i = HEADER + count * 2; i < _size; i++)
        {
            packet[i] = _pad;
        }
        return packet;
    }
}

package norrador;

/**
 * A move packet exchanged during network play. Filled by the Bluetooth issue.
 */
public final class PacketBuffer
{
    public final void setData(byte[] _data)
    {
    }

    public final void setReceived(boolean _received)
    {
    }

    public final boolean hasOutgoing()
    {
        return false;
    }

    public final void setOutgoing(boolean _outgoing)
    {
    }

    public final byte[] toPacket(int _size, byte _pad)
    {
        return new byte[_size];
    }
}

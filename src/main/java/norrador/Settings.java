package norrador;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The player's stored settings and scores, kept in one record of a RecordStore. toBytes and
 * load(byte[]) are also the profile sent to the opponent over Bluetooth; the e-mail is stored
 * after it and never sent.
 */
public final class Settings
{
    private static final String STORE_NAME = "InterPhace";

    private RecordStore store = null;

    private boolean soundEnabled;
    private int soundVolume;
    private int language;
    private int selection;
    private int gameMode;
    private long mode;
    private long status;
    private int roundId;
    private String playerName;
    private String deviceName;
    private boolean firstRun;
    private boolean playerOne;
    private long wins;
    private long bestWins;
    private long winCount;
    private long loseCount;
    private long streak;
    private String email;

    public Settings()
    {
        clear();
    }

    /**
     * Checks whether settings have been stored on this phone.
     */
    public static boolean exists()
    {
        String[] names = RecordStore.listRecordStores();
        if (names != null)
        {
            for (int i = 0; i < names.length; i++)
            {
                if (STORE_NAME.equals(names[i]))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the stored settings.
     */
    public final void load()
    {
        try
        {
            open();
            if (store.getNumRecords() > 0)
            {
                load(store.getRecord(1));
            }
        }
        catch (RecordStoreException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads settings written by toBytes, and the e-mail when it follows.
     * @return False when the data is not a whole profile.
     */
    public final boolean load(byte[] _data)
    {
        if (_data == null)
        {
            return false;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(_data));
            soundEnabled = in.readBoolean();
            soundVolume = in.readInt();
            language = in.readInt();
            selection = in.readInt();
            gameMode = in.readInt();
            mode = in.readLong();
            status = in.readLong();
            roundId = in.readInt();
            playerName = in.readUTF();
            deviceName = in.readUTF();
            firstRun = in.readBoolean();
            playerOne = in.readBoolean();
            wins = in.readLong();
            bestWins = in.readLong();
            winCount = in.readLong();
            loseCount = in.readLong();
            streak = in.readLong();
            if (in.available() > 0)
            {
                email = in.readUTF();
            }
            in.close();
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Writes the settings, without the e-mail.
     */
    public final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(soundEnabled);
        out.writeInt(soundVolume);
        out.writeInt(language);
        out.writeInt(selection);
        out.writeInt(gameMode);
        out.writeLong(mode);
        out.writeLong(status);
        out.writeInt(roundId);
        out.writeUTF(playerName);
        out.writeUTF(deviceName);
        out.writeBoolean(firstRun);
        out.writeBoolean(playerOne);
        out.writeLong(wins);
        out.writeLong(bestWins);
        out.writeLong(winCount);
        out.writeLong(loseCount);
        out.writeLong(streak);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Stores the settings and the e-mail.
     */
    public final void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(toBytes());
            out.writeUTF(email);
            out.close();
            byte[] data = bytes.toByteArray();
            open();
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void close()
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (RecordStoreException ex)
            {
                ex.printStackTrace();
            }
            store = null;
        }
    }

    /**
     * Puts every value back to its default, before another profile is loaded.
     */
    public final void clear()
    {
        soundEnabled = true;
        soundVolume = 50;
        language = 0;
        selection = 0;
        gameMode = 1;
        mode = 0L;
        status = 0L;
        roundId = 0;
        playerName = "Slice";
        deviceName = "";
        firstRun = false;
        playerOne = true;
        wins = 0L;
        bestWins = 0L;
        winCount = 0L;
        loseCount = 0L;
        streak = 0L;
        email = "";
    }

    private void open() throws RecordStoreException
    {
        if (store == null)
        {
            store = RecordStore.openRecordStore(STORE_NAME, true);
        }
    }

    /**
     * The part of the profile the opponent's board shows: the player's name.
     */
    public final String getProfile()
    {
        return playerName;
    }

    // Score upload: filled by the score upload issue.
    public final void drawPanel(BluetoothMenuCanvas _owner, Graphics _graphics)
    {
    }

    public final void drawOverlay(BluetoothMenuCanvas _owner, Graphics _graphics)
    {
    }

    public final void showResponse(String _text)
    {
    }

    public final void showFailure(String _text)
    {
    }

    public final boolean isSoundEnabled() { return soundEnabled; }
    public final void setSoundEnabled(boolean _enabled) { soundEnabled = _enabled; }
    public final int getSoundVolume() { return soundVolume; }
    public final void setSoundVolume(int _volume) { soundVolume = _volume; }
    public final int getLanguage() { return language; }
    public final void setLanguage(int _language) { language = _language; }
    /** The theme chosen in the theme menu: its position in the themes list. */
    public final void setSelection(int _selection) { selection = _selection; }
    public final int getThemeId() { return selection; }
    public final void setGameMode(int _gameMode) { gameMode = _gameMode; }
    public final void setMode(long _mode) { mode = _mode; }
    public final void setStatus(long _status) { status = _status; }
    public final int getRoundId() { return roundId; }
    public final String getPlayerName() { return playerName; }
    public final void setPlayerName(String _name) { playerName = _name; }
    public final void setDeviceName(String _name) { deviceName = _name; }
    public final void setFirstRun(boolean _firstRun) { firstRun = _firstRun; }
    public final void setPlayerOne(boolean _playerOne) { playerOne = _playerOne; }
    public final boolean isSliceCharacter() { return playerOne; }
    public final long getWins() { return wins; }
    public final long getBestWins() { return bestWins; }
    public final long getWinCount() { return winCount; }
    public final long getLoseCount() { return loseCount; }
    public final long getStreak() { return streak; }
    public final String getEmail() { return email; }
    public final void setEmail(String _email) { email = _email; }
}

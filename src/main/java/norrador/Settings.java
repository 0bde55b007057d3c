package norrador;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.HttpRequester;
import unnamed.ScoreReporter;

/**
 * The player's stored settings and scores, kept in one record of a RecordStore. toBytes and
 * load(byte[]) are also the profile sent to the opponent over Bluetooth; the e-mail is stored
 * after it and never sent.
 */
public final class Settings
{
    /**
     * The store's name; exists and open both find the settings by it, so changing it leaves
     * settings saved under the old name unread.
     */
    private static final String STORE_NAME = "InterPhace";
    /** The escape byte of the profile's bytes (escape). */
    private static final byte ESCAPE = 0x1B;
    /** The JAD attribute holding the score service's company password. */
    private static final String PASSWORD_PROPERTY = "RumbleX-Company-Password";

    /**
     * Opened on first use by open and set back to null by close, so the next open reopens it.
     */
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
    private boolean sliceCharacter;
    private long wins;
    private long bestWins;
    private long winCount;
    private long loseCount;
    private long streak;
    private String email;
    /** The canvas the score upload shows its results over. */
    private BluetoothMenuCanvas owner = null;

    public Settings()
    {
        // A new Settings holds the defaults until a load replaces them.
        clear();
    }

    /**
     * Checks whether settings have been stored on this phone.
     */
    public static boolean exists()
    {
        // MIDP returns null, not an empty array, when the suite has no record stores yet.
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
            // save only ever writes one record, which is the store's first and so has id 1; an
            // empty store leaves the current values in place.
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
     * Reads settings written by toBytes, and the e-mail when it follows. A received profile ends
     * at the newline byte the transfer puts after it.
     * @return False when the data is not a whole profile.
     */
    public final boolean load(byte[] _data)
    {
        try
        {
            // A saved record is escaped as a whole, e-mail included, so it goes through the same
            // unescape as a received profile.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(unescape(_data)));
            // Fields are read in exactly the order profileBytes writes them, and a change to one
            // must be made in both. When the data runs short, the fields already read keep their
            // new values.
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
            sliceCharacter = in.readBoolean();
            wins = in.readLong();
            bestWins = in.readLong();
            winCount = in.readLong();
            loseCount = in.readLong();
            streak = in.readLong();
            // A profile from toBytes ends after streak, so only a saved record sets the e-mail; a
            // received profile leaves the current one.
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
     * The profile sent to the opponent: the settings without the e-mail. A received profile ends
     * at the newline byte the transfer puts after it, so the bytes are escaped (escape).
     */
    public final byte[] toBytes() throws IOException
    {
        return escape(profileBytes());
    }

    /**
     * Writes the settings, without the e-mail.
     */
    private byte[] profileBytes() throws IOException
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
        out.writeBoolean(sliceCharacter);
        out.writeLong(wins);
        out.writeLong(bestWins);
        out.writeLong(winCount);
        out.writeLong(loseCount);
        out.writeLong(streak);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Replaces each newline byte by ESCAPE 1 and each ESCAPE byte by ESCAPE 2.
     */
    static byte[] escape(byte[] _data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < _data.length; i++)
        {
            // For example, the bytes 0A 1B 41 become 1B 01 1B 02 41: the output never holds a
            // newline byte, and it grows by one byte for each escaped byte.
            if ((_data[i] == '\n') || (_data[i] == ESCAPE))
            {
                out.write(ESCAPE);
                out.write((_data[i] == '\n') ? 1 : 2);
            }
            else
            {
                out.write(_data[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Undoes escape, up to the first newline byte or the end of the data.
     */
    static byte[] unescape(byte[] _data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stops at the first raw newline, which escape never produces, so whatever follows the
        // transfer's newline is ignored.
        for (int i = 0; (i < _data.length) && (_data[i] != '\n'); i++)
        {
            // An ESCAPE that is the last byte has nothing after it and is copied as it stands.
            if ((_data[i] == ESCAPE) && (i + 1 < _data.length))
            {
                i++;
                // Any byte other than 1 after ESCAPE gives back ESCAPE, so 1B 02 and 1B 07 read
                // the same.
                out.write((_data[i] == 1) ? '\n' : ESCAPE);
            }
            else
            {
                out.write(_data[i]);
            }
        }
        return out.toByteArray();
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
            // The profile comes first, so load reads the e-mail only after streak.
            out.write(profileBytes());
            // writeUTF throws on a null e-mail or name, and on text longer than 65535 encoded
            // bytes. The catch below then runs before the store is touched, and the stored record
            // stays as it was.
            out.writeUTF(email);
            out.close();
            byte[] data = escape(bytes.toByteArray());
            open();
            // The first save adds the record that load reads as record 1; every later save
            // overwrites it.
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
            // Cleared even when closing fails, so open never reuses this store.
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
        // The name and the e-mail start non-null, which writeUTF in save and toBytes needs.
        playerName = "Slice";
        deviceName = "";
        firstRun = false;
        sliceCharacter = true;
        wins = 0L;
        bestWins = 0L;
        winCount = 0L;
        loseCount = 0L;
        streak = 0L;
        email = "";
    }

    /**
     * Counts a finished game: the ports held become the current score and the best score keeps
     * the highest; a win adds to the wins and the streak, a loss adds to the losses and ends the
     * streak.
     * @param _score The ports the player held at the end.
     * @param _result 1 won, -1 lost, 0 neither (a draw, or a game outside the rating).
     */
    public final void addResult(long _score, int _result)
    {
        // The score replaces the previous one and is not added to it. Results 7, 8, 3 and 4 leave
        // wins at 4 and bestWins at 8.
        wins = _score;
        if (wins > bestWins)
        {
            bestWins = wins;
        }
        // A result of 0 changes neither count and keeps the streak.
        if (_result > 0)
        {
            winCount++;
            streak++;
        }
        else if (_result < 0)
        {
            loseCount++;
            streak = 0;
        }
    }

    private void open() throws RecordStoreException
    {
        if (store == null)
        {
            // true creates the store when it is missing, so a phone with no settings yet opens an
            // empty store.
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

    /**
     * Upload Scores: sends the player's name, current score and e-mail to the score service and
     * starts the ResultPoller that shows what comes back. Without an e-mail it asks for one.
     */
    public final void drawPanel(BluetoothMenuCanvas _owner, Graphics _graphics)
    {
        // Set before any alert, since showAlert shows the alert over this canvas.
        owner = _owner;
        // Without an e-mail, no request is sent and no poller is started.
        if (email.length() == 0)
        {
            showAlert(InterPhace.instance.getStrings().getString(94), AlertType.INFO);
            return;
        }
        String password = InterPhace.instance.getAppProperty(PASSWORD_PROPERTY);
        HttpRequester requester = new HttpRequester();
        // These setters are static, so the game id, channel and password apply to every
        // HttpRequester in the program.
        HttpRequester.setGameId(31);
        HttpRequester.setChannelId(8);
        // A missing JAD attribute is sent as an empty password.
        HttpRequester.setPassword(password == null ? "" : password);
        ScoreReporter reporter = new ScoreReporter(requester);
        // The cast keeps only the low 32 bits of wins.
        if (!ScoreReporter.reportScore(playerName, (int)wins, email))
        {
            // request() refused to send: a value it needs is missing, or a request is running.
            drawOverlay(_owner, _graphics);
            return;
        }
        ResultPoller poller = new ResultPoller(requester, reporter, _owner, this, _graphics, true);
        _owner.setPoller(poller);
        poller.start();
    }

    /**
     * Shows why the upload failed, from HttpRequester's result code and state. Codes 100-102 are
     * set by HttpRequester.request() or sent by the service, 103 and 104 only by the service.
     */
    public final void drawOverlay(BluetoothMenuCanvas _owner, Graphics _graphics)
    {
        owner = _owner;
        // Both values are static in HttpRequester, so this reports whichever request ran last.
        int text = failureString(HttpRequester.resultCode, HttpRequester.state);
        showAlert(InterPhace.instance.getStrings().getString(text), AlertType.ERROR);
    }

    /**
     * The index of the string that tells a failure.
     */
    static final int failureString(int _resultCode, int _state)
    {
        // Each code maps to one string, except 0, which depends on the state; codes not listed
        // share 96 with a code 0 outside state 3.
        switch (_resultCode)
        {
            case 0:
                return (_state == 3) ? 95 : 96;
            case 2:
                return 97;
            case 101:
                return 98;
            case 102:
                return 99;
            case 100:
                return 100;
            case 103:
                return 101;
            case 104:
                return 102;
            default:
                return 96;
        }
    }

    /**
     * showAlert uses the canvas set by the last drawPanel or drawOverlay, so one of them must have
     * run first.
     */
    public final void showResponse(String _text)
    {
        showAlert(_text, AlertType.CONFIRMATION);
    }

    public final void showFailure(String _text)
    {
        showAlert(_text, AlertType.ERROR);
    }

    /**
     * Shows a text over the menu canvas until the user dismisses it; the canvas redraws itself
     * every frame, so the text is not drawn on it.
     */
    private void showAlert(String _text, AlertType _type)
    {
        Alert alert = new Alert(InterPhace.instance.getStrings().getString(22), _text, null, _type);
        // FOREVER keeps the alert up until it is dismissed; the display then goes back to owner.
        alert.setTimeout(Alert.FOREVER);
        owner.markShown();
        Display.getDisplay(InterPhace.instance).setCurrent(alert, owner);
    }

    public final boolean isSoundEnabled() { return soundEnabled; }
    public final void setSoundEnabled(boolean _enabled) { soundEnabled = _enabled; }
    public final int getSoundVolume() { return soundVolume; }
    public final void setSoundVolume(int _volume) { soundVolume = _volume; }
    public final int getLanguage() { return language; }
    public final void setLanguage(int _language) { language = _language; }
    /** The theme chosen in the theme menu: its position in the themes list. */
    public final void setSelection(int _selection) { selection = _selection; }
    /**
     * The theme id is the stored selection; setSelection and this getter share one field.
     */
    public final int getThemeId() { return selection; }
    public final void setGameMode(int _gameMode) { gameMode = _gameMode; }
    public final void setMode(long _mode) { mode = _mode; }
    public final void setStatus(long _status) { status = _status; }
    public final int getRoundId() { return roundId; }
    public final String getPlayerName() { return playerName; }
    public final void setPlayerName(String _name) { playerName = _name; }
    public final void setDeviceName(String _name) { deviceName = _name; }
    public final void setFirstRun(boolean _firstRun) { firstRun = _firstRun; }
    public final void setSliceCharacter(boolean _slice) { sliceCharacter = _slice; }
    public final boolean isSliceCharacter() { return sliceCharacter; }
    public final long getWins() { return wins; }
    public final long getBestWins() { return bestWins; }
    public final long getWinCount() { return winCount; }
    public final long getLoseCount() { return loseCount; }
    public final long getStreak() { return streak; }
    public final String getEmail() { return email; }
    public final void setEmail(String _email) { email = _email; }
}

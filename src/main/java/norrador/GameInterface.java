package norrador;

import javax.microedition.lcdui.Image;

/**
 * The board of a game: its pathways (Pages of TreeNodes), the players' process units and the
 * eleven ports, and the images shown for the winner.
 */
public final class GameInterface
{
    private Image offenseWinImage = null;
    private Image defenseWinImage = null;
    private GameModel theme = null;

    public GameInterface()
    {
    }

    public final void setOffenseWinImage(Image _image)
    {
        offenseWinImage = _image;
    }

    public final void setDefenseWinImage(Image _image)
    {
        defenseWinImage = _image;
    }

    /**
     * The theme the board is drawn with.
     */
    public final void setTheme(GameModel _theme)
    {
        theme = _theme;
    }

    public final void release()
    {
        offenseWinImage = null;
        defenseWinImage = null;
        theme = null;
    }

    // The board: filled by the game issue.
    public final void reset()
    {
    }

    public final void start(long _mode, int _roundId, int _complexity)
    {
    }

    public final void rebuildSummaries()
    {
    }

    // The transfer between two phones: filled by the Bluetooth issue.
    public final void loadOffensivePushes(ObjectList _units)
    {
    }

    public final String offensivePushesXml()
    {
        return "";
    }

    public final String parseReplyXml(String _text)
    {
        return "";
    }

    public final void loadDefensivePushes(ObjectList _units)
    {
    }

    public final void applyProfile(String _profile)
    {
    }

    public final String toXml()
    {
        return "";
    }

    public final String parseXml(String _text)
    {
        return "";
    }

    public final void setPushValues(boolean _client, int _delay)
    {
    }

    public final void updateCursors()
    {
    }

    public final int winnerId()
    {
        return 0;
    }
}

package norrador;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A theme: the two player colours, the menu colours and the images the board is drawn with.
 * Kept in a DataRecordList; DataRecordList.copyRecord copies only the record fields, and
 * finishLoad makes the theme whole again from them.
 */
public final class GameModel
{
    /** Player colour codes passed to setup; green is 0. */
    private static final int GREEN = 0;
    private static final int RED = 1;
    private static final int BLUE = 2;
    private static final int YELLOW = 3;

    /** Tiles per row of the tile sheet: TreeNode.computeWeight gives 6 to 21. */
    private static final int TILE_COUNT = 22;
    /** Rows of the tile and unit sheets: TreeNode.nextPhase gives 0 to 4. */
    private static final int PHASE_COUNT = 5;
    /** Units per row of the unit sheet: ready, then running, each for player one and two. */
    private static final int UNIT_KINDS = 4;

    // Record fields, copied by DataRecordList.copyRecord.
    private int index;
    private int colourCount;
    private long time;
    private long score;
    private int lives;
    private int backgroundRgb;
    private int firstColour;
    private int tileSize;
    private int pathwayWidth;
    private int highlightRgb;
    private int textRgb;
    private int secondColour;
    private String code = "";

    private String name = "";
    private String path = "/norrador/themes/";
    private Color background = new Color(0, 0, 0);
    private ObjectList colours = new ObjectList();

    private Image tileSheet = null;
    private Image unitSheet = null;
    private Image portImage = null;
    private Image[] tiles = null;
    private Image[] units = null;

    /**
     * Returns the player colour code, not an RGB value; the scale is not used. getColourRgb turns
     * the code into RGB.
     */
    public static int getRedColour(int scale)
    {
        return RED;
    }

    public static int getBlueColour(int scale)
    {
        return BLUE;
    }

    public static int getYellowColour(int scale)
    {
        return YELLOW;
    }

    /**
     * Sets up a theme.
     * @param _id The setup id, the theme's place in the theme list.
     * @param _name The name shown in the theme menu.
     * @param _author The theme's author; not kept.
     * @param _code The code that names the theme's icon.
     * @param _path The folder of the theme's images.
     * @param _tileSize The tile size in pixels.
     * @param _pathwayWidth Half the tile size, the width of a pathway.
     * @param _colourA The first player's colour code.
     * @param _colourB The second player's colour code.
     */
    public final void setup(int _id, String _name, String _author, String _code, String _path,
                            int _tileSize, int _pathwayWidth, int _colourA, int _colourB)
    {
        // Clears first, so the fields this call does not set (time, score, lives, the colour RGBs
        // and the colour list) start at zero or empty. Name, path, background and images are left
        // as they were.
        reset();
        index = _id;
        name = _name;
        code = _code;
        path = _path;
        tileSize = _tileSize;
        pathwayWidth = _pathwayWidth;
        firstColour = _colourA;
        secondColour = _colourB;
    }

    /**
     * The background colour; its RGB is kept in the backgroundRgb field.
     */
    public final void setBackground(Color _colour, int _unused)
    {
        background = _colour;
        backgroundRgb = toRgb(_colour);
    }

    /**
     * Adds a menu colour: the first is the text colour, the second the highlight bar. Their RGB
     * values are kept in the textRgb and highlightRgb fields.
     */
    public final void addColour(Color _colour, int _unused)
    {
        // Only the first colour becomes the text colour. Every later one overwrites highlightRgb,
        // so the last one added is what restoreColours brings back.
        if (colours.getSize() == 0)
        {
            textRgb = toRgb(_colour);
        }
        else
        {
            highlightRgb = toRgb(_colour);
        }
        colours.add(_colour);
        // Kept equal to the list size because it is copied as a record field.
        colourCount = colours.getSize();
    }

    /**
     * Gets a menu colour.
     * @param _index 0 for the text colour, 1 for the highlight bar.
     */
    public final Color colorAt(int _index)
    {
        return (Color) colours.get(_index);
    }

    public final Color getBackground()
    {
        return background;
    }

    public final String getName()
    {
        return name;
    }

    /**
     * Gets a player's colour code.
     * @param _second True for the second player.
     */
    public final int getPlayerColour(boolean _second)
    {
        return _second ? secondColour : firstColour;
    }

    /**
     * Gets the RGB value of a player colour code.
     */
    public static int getColourRgb(int _code)
    {
        // Any code other than red, blue or yellow falls back to green.
        switch (_code)
        {
            case RED:
                return 0xFF0000;
            case BLUE:
                return 0x0000FF;
            case YELLOW:
                return 0xFFFF00;
            case GREEN:
            default:
                return 0x00FF00;
        }
    }

    /**
     * Gets the theme's icon for the theme menu.
     */
    public final Image getIcon(int _scale)
    {
        try
        {
            // For example, the default path and code "a" give "/norrador/themes/a.png". Gives null
            // when the file cannot be read, so callers must allow for a missing icon.
            return Image.createImage(path + code + ".png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the tile sheet, the process unit sheet and the port image for the tile size.
     */
    public final void loadImages(int _scale)
    {
        try
        {
            // The tile size picks the file, for example 16 gives "tiles16.png". On an IOException,
            // the files before the failing one are kept and those after it keep their old values.
            tileSheet = Image.createImage(path + "tiles" + tileSize + ".png");
            unitSheet = Image.createImage(path + "units" + tileSize + ".png");
            portImage = Image.createImage(path + "port" + tileSize + ".png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Cuts the tile sheet into one image for each tile and phase, and the process unit sheet into
     * one for each kind of unit and phase.
     */
    public final void prepare()
    {
        // A null sheet means nothing was loaded or the sheet was already cut, so a second call
        // keeps the existing cells.
        if (tileSheet == null)
        {
            return;
        }
        tiles = cut(tileSheet, TILE_COUNT);
        units = cut(unitSheet, UNIT_KINDS);
        // The sheets are dropped once cut, so only the cells stay in memory.
        tileSheet = null;
        unitSheet = null;
    }

    /**
     * Cuts a sheet of PHASE_COUNT rows into square cells of the tile size, row by row.
     */
    private Image[] cut(Image _sheet, int _columns)
    {
        // Tiles give 22 * 5 = 110 cells and units give 4 * 5 = 20. A cell sits at phase * columns
        // + column, for example tile phase 2, column 3 is cell 47.
        Image[] cells = new Image[_columns * PHASE_COUNT];
        for (int phase = 0; phase < PHASE_COUNT; phase++)
        {
            for (int column = 0; column < _columns; column++)
            {
                // A new mutable image starts filled with white, so transparency in the sheet does
                // not carry into the cells.
                Image cell = Image.createImage(tileSize, tileSize);
                // The negative offset shifts the sheet so the wanted cell lands at the origin. The
                // sheet must be at least columns * tileSize wide and 5 * tileSize high, for
                // example 352 by 80 for tiles of 16.
                cell.getGraphics().drawImage(_sheet, -column * tileSize, -phase * tileSize, Graphics.TOP | Graphics.LEFT);
                cells[phase * _columns + column] = cell;
            }
        }
        return cells;
    }

    /**
     * Gets the image of a pathway tile.
     * @param _tile The tile, as TreeNode.computeWeight gives it.
     * @param _phase The activity phase, as TreeNode.nextPhase gives it.
     */
    public final Image getImage(int _tile, int _phase)
    {
        // Null until prepare has run, and again after release.
        if (tiles == null)
        {
            return null;
        }
        // The modulo wraps large values, for example tile 23 with phase 6 gives phase 1, tile 1,
        // cell 23. Java's % keeps the sign, so both values must not be negative.
        return tiles[(_phase % PHASE_COUNT) * TILE_COUNT + (_tile % TILE_COUNT)];
    }

    /**
     * Gets the image of a process unit.
     * @param _ready True while the unit may fire.
     * @param _second True for the second player's unit.
     * @param _phase The activity phase.
     */
    public final Image getProcessUnitImage(boolean _ready, boolean _second, int _phase)
    {
        if (units == null)
        {
            return null;
        }
        // Columns are ready one 0, ready two 1, running one 2, running two 3. For example phase 3,
        // running, second player gives cell 15.
        int column = (_ready ? 0 : 2) + (_second ? 1 : 0);
        return units[(_phase % PHASE_COUNT) * UNIT_KINDS + column];
    }

    /**
     * Gets the port image for the help screen.
     */
    public final Image createPortImage(int _scale)
    {
        // Null if loading failed or after release; the scale is not used.
        return portImage;
    }

    /**
     * Hands the theme to the board, which draws with its colours and images.
     */
    public final void loadCharacterImages(GameInterface _board)
    {
        _board.setTheme(this);
    }

    /**
     * Drops the player's images before another theme is copied in.
     */
    public final void resetPlayer()
    {
        // Only the images go; the record fields stay.
        release();
    }

    /**
     * Makes the theme whole again after copyRecord: the menu colours, the background and the
     * images at the current screen scale.
     */
    public final void finishLoad()
    {
        // Order matters. loadImages reads tileSize from the record, prepare cuts what it loaded,
        // and the board gets the theme last, once its images are cut.
        restoreColours();
        loadImages(InterPhace.instance.GetScreenSize());
        prepare();
        loadCharacterImages(InterPhace.instance.getBoard());
    }

    /**
     * Makes the menu colours and the background again from the record fields.
     */
    public final void restoreColours()
    {
        // Cleared first so the list holds exactly text then highlight, matching the colorAt
        // indexes 0 and 1.
        colours.clear();
        colours.add(fromRgb(textRgb));
        colours.add(fromRgb(highlightRgb));
        background = fromRgb(backgroundRgb);
    }

    public final void release()
    {
        tileSheet = null;
        unitSheet = null;
        portImage = null;
        tiles = null;
        units = null;
    }

    /**
     * Clears the record fields.
     */
    public final void reset()
    {
        index = 0;
        colourCount = 0;
        time = 0L;
        score = 0L;
        lives = 0;
        backgroundRgb = 0;
        firstColour = 0;
        tileSize = 0;
        pathwayWidth = 0;
        highlightRgb = 0;
        textRgb = 0;
        secondColour = 0;
        code = "";
        colours.clear();
    }

    private static int toRgb(Color _colour)
    {
        // Each component must be 0 to 255 or the bits overlap. For example (255, 128, 0) gives
        // 0xFF8000.
        return (_colour.red << 16) | (_colour.green << 8) | _colour.blue;
    }

    private static Color fromRgb(int _rgb)
    {
        // Masking keeps one byte for each component; any bits above 24 are ignored.
        return new Color((_rgb >> 16) & 0xFF, (_rgb >> 8) & 0xFF, _rgb & 0xFF);
    }

    public final int getIndex() { return index; }
    public final void setIndex(int _index) { index = _index; }
    public final int getColourCount() { return colourCount; }
    public final void setColourCount(int _colourCount) { colourCount = _colourCount; }
    public final long getTime() { return time; }
    public final void setTime(long _time) { time = _time; }
    public final long getScore() { return score; }
    public final void setScore(long _score) { score = _score; }
    public final int getLives() { return lives; }
    public final void setLives(int _lives) { lives = _lives; }
    public final int getBackgroundRgb() { return backgroundRgb; }
    public final void setBackgroundRgb(int _backgroundRgb) { backgroundRgb = _backgroundRgb; }
    public final int getFirstColour() { return firstColour; }
    public final void setFirstColour(int _firstColour) { firstColour = _firstColour; }
    public final int getTileSize() { return tileSize; }
    public final void setTileSize(int _tileSize) { tileSize = _tileSize; }
    public final int getPathwayWidth() { return pathwayWidth; }
    public final void setPathwayWidth(int _pathwayWidth) { pathwayWidth = _pathwayWidth; }
    public final int getHighlightRgb() { return highlightRgb; }
    public final void setHighlightRgb(int _highlightRgb) { highlightRgb = _highlightRgb; }
    public final int getTextRgb() { return textRgb; }
    public final void setTextRgb(int _textRgb) { textRgb = _textRgb; }
    public final int getSecondColour() { return secondColour; }
    public final void setSecondColour(int _secondColour) { secondColour = _secondColour; }
    public final String getCode() { return code; }
    public final void setCode(String _code) { code = _code; }
}

package norrador;

/**
 * An RGB colour of a theme: its text colour, highlight bar, background and player colours.
 */
public final class Color
{
    /**
     * Read directly by GameMenu.paintGame to set the background colour.
     */
    public int red;
    public int green;
    public int blue;

    public Color(int red, int green, int blue)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}

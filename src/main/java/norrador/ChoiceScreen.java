package norrador;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The player form: edits the player name, or in e-mail mode the e-mail the score service knows
 * the player by. A refused name shows the reason on the form itself, so the form stays shown.
 */
public final class ChoiceScreen extends Form implements CommandListener
{
    /** Longest player name accepted. */
    private static final int MAX_NAME = 24;
    /** Names the game shows for itself. */
    private static final String[] RESERVED = { "CPU", "Unknown" };

    /**
     * The field accepts up to 64 characters, so a name longer than MAX_NAME reaches checkName and
     * is refused with a reason instead of being cut short.
     */
    private Settings settings;
    private BluetoothMenuCanvas owner;
    private Localizer strings;
    private TextField field;
    private StringItem reason;
    private boolean active = false;
    private boolean emailMode = false;

    public ChoiceScreen(Settings _settings, BluetoothMenuCanvas _owner, String _title, Image _image,
                        boolean _focus, boolean _unused)
    {
        super(_title);
        settings = _settings;
        owner = _owner;
        strings = InterPhace.instance.getStrings();
        field = new TextField(strings.getString(34), "", 64, TextField.ANY);
        reason = new StringItem("", "");
        append(field);
        append(reason);
        addCommand(new Command(strings.getString(33), Command.OK, 1));
        addCommand(new Command(strings.getString(9), Command.CANCEL, 1));
        setCommandListener(this);
        if (_focus)
        {
            // Display.setCurrentItem also makes this form the current screen.
            Display.getDisplay(InterPhace.instance).setCurrentItem(field);
        }
    }

    public final void setActive(boolean _active)
    {
        active = _active;
    }

    public final boolean isActive()
    {
        return active;
    }

    /**
     * Switches between the player name (false) and the e-mail (true).
     */
    public final void setEmailMode(boolean _email)
    {
        emailMode = _email;
    }

    /**
     * Fills the form again from the settings.
     */
    public final void refresh()
    {
        // The strings are fetched again so that the title, the label and any later refusal reason
        // use the strings current at the time of the refresh.
        strings = InterPhace.instance.getStrings();
        if (emailMode)
        {
            setTitle(strings.getString(92));
            field.setLabel(strings.getString(93));
            field.setString(settings.getEmail());
        }
        else
        {
            setTitle(strings.getString(20));
            field.setLabel(strings.getString(34));
            field.setString(settings.getPlayerName());
        }
        // Clears a refusal reason left from an earlier attempt.
        reason.setText("");
    }

    /**
     * Checks a player name.
     * @return The index of the string that tells why the name is refused, or 0 when it is taken.
     */
    static int checkName(String _name)
    {
        // The rules are checked in order and the first one broken gives the reason. A name of
        // exactly MAX_NAME characters passes.
        if (_name.length() > MAX_NAME)
        {
            return 76;
        }
        if (_name.indexOf(' ') >= 0)
        {
            return 77;
        }
        // Reserved names match regardless of case, so "cpu" is refused as well.
        for (int i = 0; i < RESERVED.length; i++)
        {
            if (RESERVED[i].equalsIgnoreCase(_name))
            {
                return 78;
            }
        }
        return 0;
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c.getCommandType() == Command.OK)
        {
            // Surrounding spaces are dropped here; a space inside the name is refused by
            // checkName.
            String text = field.getString().trim();
            if (emailMode)
            {
                // The e-mail skips checkName and is stored as typed after trimming, even when
                // empty.
                settings.setEmail(text);
            }
            else
            {
                int refused = checkName(text);
                // checkName returns 0 for an empty name, so the empty case is caught here and
                // shown with the field's label string.
                if ((refused != 0) || (text.length() == 0))
                {
                    reason.setText(strings.getString(refused != 0 ? refused : 34));
                    // Returning keeps the form on the display and leaves the settings unchanged.
                    return;
                }
                settings.setPlayerName(text);
            }
            // An OK in either mode ends the first run.
            settings.setFirstRun(false);
            settings.save();
        }
        // Edit Player and the e-mail return to Player Settings; the first-run form (not active)
        // goes on to the main menu.
        if (active)
        {
            owner.showPlayerMenu(false);
        }
        else
        {
            owner.showMainMenu();
        }
        Display.getDisplay(InterPhace.instance).setCurrent(owner);
    }
}

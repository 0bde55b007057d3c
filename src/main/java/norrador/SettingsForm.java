/*
 * Lets the user switch sound on or off and set the volume, then writes any changes both to the
 * stored Settings and to the running InterPhace instance. The constructor builds a two-entry
 * exclusive choice and an interactive gauge, both preset from Settings. Both OK and CANCEL end up
 * back on the owner's game settings screen, but only OK applies and saves.
 */
package norrador;

public final class SettingsForm extends javax.microedition.lcdui.Form implements javax.microedition.lcdui.CommandListener
{
    // Controlling Classes.
    private BluetoothMenuCanvas owner;
    private Localizer strings;
    private Settings settings;

    
    // Screen Elements.
    private javax.microedition.lcdui.ChoiceGroup optionsGroup;
    private javax.microedition.lcdui.Gauge volumeGauge;
    
    public SettingsForm(BluetoothMenuCanvas _owner, String _title)
    {
        super(_title);
        this.owner = _owner;
        this.strings = InterPhace.instance.getStrings();
        this.settings = InterPhace.instance.getSettings();
        
        try
        {
            // Entry 0 means sound enabled and entry 1 means disabled; the preset below and the
            // isSelected(0) check in commandAction rely on that order.
            optionsGroup = new javax.microedition.lcdui.ChoiceGroup(strings.getString(42),
                                                                    javax.microedition.lcdui.ChoiceGroup.EXCLUSIVE,
                                                                    new String[]{strings.getString(39),
                                                                                 strings.getString(40)},
                                                                                 null);
            // Interactive gauge from 0 to 100, starting at the saved volume.
            volumeGauge = new javax.microedition.lcdui.Gauge(strings.getString(84), true, 100, settings.getSoundVolume());
            volumeGauge.setLayout(javax.microedition.lcdui.Item.LAYOUT_2);
        
            // Register this form as its own command listener.
            
            setCommandListener(this);
            
            addCommand(new javax.microedition.lcdui.Command(strings.getString(33),
                                                            javax.microedition.lcdui.Command.OK,
                                                            1));
            
            addCommand(new javax.microedition.lcdui.Command(strings.getString(9),
                                                            javax.microedition.lcdui.Command.CANCEL,
                                                            1));
            
            if (settings.isSoundEnabled())
            {
                optionsGroup.setSelectedIndex(0, true);
            }
            else
            {
                optionsGroup.setSelectedIndex(1, true);
            }

            append(optionsGroup);
            append(volumeGauge);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Holds no state; calling it only takes and releases this form's monitor.
     */
    private synchronized void touch()
    {
    }

    // Form Event Handlers.
    public final void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable s)
    {
        if (c.getCommandType() == javax.microedition.lcdui.Command.OK)
        {
            // Each value is written only if it differs from the stored one, and then to both
            // Settings and InterPhace so the saved and live sound state agree; for example, moving
            // the gauge from 50 to 70 calls both setters with 70.
            if (volumeGauge.getValue() != settings.getSoundVolume())
            {
                settings.setSoundVolume(volumeGauge.getValue());
                InterPhace.instance.setSoundVolume(volumeGauge.getValue());
            }
            if (optionsGroup.isSelected(0) != settings.isSoundEnabled())
            {
                settings.setSoundEnabled(optionsGroup.isSelected(0));
                InterPhace.instance.setSoundEnabled(optionsGroup.isSelected(0));
            }
            
            // Saved on every OK, even when neither value changed.
            settings.save();
        }
        // Runs for CANCEL as well as OK, so a cancel simply drops the edited gauge and choice
        // values.
        owner.showGameSettings();
        touch();

        // Return to the owner canvas.
        javax.microedition.lcdui.Display.getDisplay(InterPhace.instance).setCurrent(owner);
    }
}

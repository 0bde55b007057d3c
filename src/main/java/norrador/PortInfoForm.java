/*
 * Builds a read-only help form that shows a port, a pathway and a process unit, each as a theme
 * image with localized text under a localized header, separated by fixed spacers. The constructor
 * reads the strings and the current theme from InterPhace.instance once, sets every item's label,
 * text and image, then appends them in display order. The form listens to its own commands, and
 * the single BACK command hands control back to the owning canvas.
 */
package norrador;

/**
 * Form showing the port, pathway and process unit information.
 */
public final class PortInfoForm extends javax.microedition.lcdui.Form implements javax.microedition.lcdui.CommandListener
{
	private BluetoothMenuCanvas owner = null;
	private Localizer strings = null;
	private GameModel theme = null;
	
	// Items shown on the form.
	private javax.microedition.lcdui.Spacer footerSpacer = new javax.microedition.lcdui.Spacer(0,0);
	/**
	 * Each item starts with placeholder label and text; the constructor clears every label to an
	 * empty string and replaces the text with a localized string, so the placeholders never show
	 * once construction succeeds.
	 */
	private javax.microedition.lcdui.StringItem processUnitText = new javax.microedition.lcdui.StringItem("StringItem", "N/A", javax.microedition.lcdui.StringItem.PLAIN);
	private javax.microedition.lcdui.ImageItem processUnitImage = new javax.microedition.lcdui.ImageItem("ImageItem", null, 0, "altText",javax.microedition.lcdui.ImageItem.LAYOUT_DEFAULT);
	private javax.microedition.lcdui.Spacer pathwaySpacer = new javax.microedition.lcdui.Spacer(0,0);
	private javax.microedition.lcdui.StringItem pathwayText = new javax.microedition.lcdui.StringItem("StringItem", "N/A", javax.microedition.lcdui.StringItem.PLAIN);
	private javax.microedition.lcdui.ImageItem pathwayImage = new javax.microedition.lcdui.ImageItem("ImageItem", null, 0, "altText",javax.microedition.lcdui.ImageItem.LAYOUT_DEFAULT);
	private javax.microedition.lcdui.Spacer processSpacer = new javax.microedition.lcdui.Spacer(0,0);
	private javax.microedition.lcdui.StringItem portText = new javax.microedition.lcdui.StringItem("StringItem", "N/A", javax.microedition.lcdui.StringItem.PLAIN);
	private javax.microedition.lcdui.ImageItem portImage = new javax.microedition.lcdui.ImageItem("ImageItem", null, 0, "altText",javax.microedition.lcdui.ImageItem.LAYOUT_DEFAULT);
	private javax.microedition.lcdui.Spacer portSpacer = new javax.microedition.lcdui.Spacer(0,0);
	private javax.microedition.lcdui.StringItem portLabelText = new javax.microedition.lcdui.StringItem("StringItem", "N/A", javax.microedition.lcdui.StringItem.PLAIN);
	private javax.microedition.lcdui.Spacer headerSpacer = new javax.microedition.lcdui.Spacer(0,0);
	private javax.microedition.lcdui.StringItem headerText = new javax.microedition.lcdui.StringItem("StringItem", "N/A", javax.microedition.lcdui.StringItem.PLAIN);
	
	public PortInfoForm(BluetoothMenuCanvas _owner, String _title)
    {
        super(_title);
		this.owner = _owner;
		// Strings and theme are captured only here, so a theme or language change after
		// construction is not reflected until a new form is built.
		this.strings = InterPhace.instance.getStrings();
		this.theme = InterPhace.instance.getCurrentTheme();
        
        try
        {
            // Register this form as its own command listener.
            setCommandListener(this);
			
			// Let the user back out.
            addCommand(new javax.microedition.lcdui.Command(strings.getString(8), javax.microedition.lcdui.Command.BACK, 1));

			headerText.setLabel("");
			// A preferred size of -1 by -1 leaves the header unlocked in both directions, so the
			// device lays it out to fit its text.
			headerText.setPreferredSize(-1,-1);
			headerText.setText(strings.getString(70));
			headerSpacer.setPreferredSize(10, 10);
			portLabelText.setLabel("");
			portLabelText.setText(strings.getString(71));
			portSpacer.setPreferredSize(10, 10);
			portImage.setLabel("");
			portImage.setAltText("Port");
			
			// The port image is generated for the current screen size, while the pathway and
			// process unit images are taken ready-made from the theme.
			portImage.setImage(theme.createPortImage(InterPhace.instance.GetScreenSize()));
			portText.setLabel("");
			portText.setText(strings.getString(72));
			// Only the port text gets a locked preferred size of 176 by 179; the other text items
			// keep the device's default layout.
			portText.setPreferredSize(176, 179);
			processSpacer.setPreferredSize(10, 10);
			pathwayImage.setLabel("");
			pathwayImage.setAltText("Pathway");
			pathwayImage.setImage(theme.getImage(6,0));
			pathwayText.setText(strings.getString(73));
			pathwayText.setLabel("");
			pathwaySpacer.setPreferredSize(10, 10);
			processUnitImage.setLabel("");
			processUnitImage.setAltText("Process Unit");
			processUnitImage.setImage(theme.getProcessUnitImage(true,false,0));
			processUnitText.setLabel("");
			processUnitText.setText(strings.getString(74));
			footerSpacer.setPreferredSize(10, 10);
			
			// Append order is the on-screen order, so moving a spacer here moves the gap it leaves
			// between sections.
			append(headerText);
			append(headerSpacer);
            append(portLabelText);
            append(portSpacer);
			append(portImage);
			append(portText);
			append(pathwaySpacer);
			append(pathwayImage);
			append(pathwayText);
			append(processSpacer);
			append(processUnitImage);
			append(processUnitText);
			append(footerSpacer);
			
        }
        catch (Exception e)
        {
           // If any step above throws, the form keeps whatever items were appended before the
           // failure and is still shown with its BACK command.
           e.printStackTrace();
        }
    }

	public final void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable s)
    {
        // Only BACK is acted on; any other command type leaves the form on screen.
        if (c.getCommandType() == javax.microedition.lcdui.Command.BACK)
        {
			// The owner is switched to its main menu before it is made current, so the canvas
			// shows the menu rather than its previous screen.
			owner.showMainMenu();
			
			// Return to the owner canvas.
			javax.microedition.lcdui.Display.getDisplay(InterPhace.instance).setCurrent(owner);
		}
    }
}

package norrador;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The InterPhace class is the parent or primary class for loading 
 * the MIDlet game.
 */
public class InterPhace extends MIDlet {

	// Class Variables
	/**
	 * The instance of the current InterPhace MIDlet
	 */
	static InterPhace instance;

	// Instance Variables	
	private int offsetY = 0;          /** Centering spacing computed from the screen width */
	private int offsetX = 0;          /** Centering spacing computed from the screen height */
	private int screenWidth  = 0;				  /** Screen Width */
	private int screenHeight = 0;				  /** Screen Height */
	/**
	 * Holds the language strings used for every menu label and alert, indexed by number through
	 * getString.
	 */
	private Localizer strings = new Localizer();

	/** The game screen */
	private BluetoothMenuCanvas gameScreen;
	private Settings settings = new Settings();
	private DataRecordList themes = new DataRecordList();
	private GameModel currentTheme = new GameModel();

	/**
	 * Menu state number; GetMenuArray and GetMenuImage choose the menu lists from it, and pauseApp
	 * uses it to decide what to save.
	 */
	private int state = 0;

	private boolean soundEnabled = true;

	private GameInterface characterImages = new GameInterface();
	private boolean bluetoothAvailable = false;
	private int savedDiscoverable = 0;
	private int gameMode = 1;
	private int soundVolume = 0;
	/**
	 * The two ACTIVATE handles let a new select sound start while the previous one is still
	 * playing.
	 */
	private SoundPlayer activateSound = null;
	private SoundPlayer activateSoundAlt = null;
	private SoundPlayer beepSound = null;
	private GameMenu mainCanvas = null;
	private ObjectList mainMenu = new ObjectList();
	private ObjectList mainMenuImages = new ObjectList();
	private ObjectList optionsMenu = new ObjectList();
	private ObjectList optionsMenuImages = new ObjectList();
	private ObjectList helpMenu = new ObjectList();
	private ObjectList helpMenuImages = new ObjectList();
	private ObjectList playerMenu = new ObjectList();
	private ObjectList playerMenuImages = new ObjectList();
	private ObjectList gameSettingsMenu = new ObjectList();
	private ObjectList gameSettingsImages = new ObjectList();
	private ObjectList languageMenu = new ObjectList();
	private ObjectList languageImages = new ObjectList();
	private ObjectList themeMenu = new ObjectList();
	private ObjectList themeMenuImages = new ObjectList();
	private ObjectList soundMenu = new ObjectList();
	private ObjectList soundMenuImages = new ObjectList();
	private ObjectList bluetoothMenu = new ObjectList();
	private ObjectList bluetoothMenuImages = new ObjectList();
	private ObjectList defaultMenu = new ObjectList();
	private ObjectList defaultMenuImages = new ObjectList();
	private ObjectList resultMenu = new ObjectList();
	private ObjectList resultMenuImages = new ObjectList();
    private ObjectList characterMenu = new ObjectList();
    private ObjectList characterMenuImages = new ObjectList();
    private ObjectList diceMenuImages = new ObjectList();
    private ObjectList winLoseMenu = new ObjectList();
    private ObjectList winLoseMenuImages = new ObjectList();
    private ObjectList charSelectMenu = new ObjectList();
    private ObjectList charSelectMenuImages = new ObjectList();
	private ObjectList notesMenu = new ObjectList();
	private ObjectList notesMenuImages = new ObjectList();
	private ObjectList startLangMenu = new ObjectList();
	private ObjectList startLangImages = new ObjectList();
	private ObjectList startSoundMenu = new ObjectList();
	private ObjectList startSoundImages = new ObjectList();
	
	/**
	 * Non-zero only after pauseApp has saved a state; startApp treats 0 as "nothing to restore".
	 */
	private int savedState = 0;
	/**
	 * Compared against 54, 55 and 56 in pauseApp to pick the link-pause handling.
	 */
	private int pauseMode = 57;
	private int screenSize;

    /**
     * Set by pauseApp so a second pause call does not overwrite savedState; startApp reads it to
     * tell a resume from a first start.
     */
    private boolean paused = false;

	// Constructor

	/**
	 * Create a new instance of the InterPhace MIDlet, and save the instance
	 * object.
	 */
	public InterPhace() {
		// Stored first so static helpers such as quitApp and loadMenus can reach this MIDlet.
		InterPhace.instance = this;
		try {
			// Set true before the lookup and cleared on failure, so destroyApp only tries to
			// restore discoverability when the device was reachable here.
			bluetoothAvailable = true;
			LocalDevice device = LocalDevice.getLocalDevice();
			// Saved so destroyApp can put the device back in the discoverable mode it had before
			// the game changed it.
			savedDiscoverable = device.getDiscoverable();
		} catch (BluetoothStateException ex) {
			ex.printStackTrace();
			bluetoothAvailable = false;
		}

    }

	//Methods

	/** Gets the language specific strings for the game specified in the 
	 * settings.
	 * @return The strings instance
	 */
	final Localizer getStrings() {
		return strings;
	}

	/** Get the current user settings.
	 * 
	 * @return The settings instance being used
	 */
	final Settings getSettings() {
		return settings;
	}

	/**
	 * Get the current theme being loaded.
	 * @return The current theme instance
	 */
	final GameModel getCurrentTheme() {
		return currentTheme;
	}
	
	/** Get a list of all the installed themes.
	 * 
	 * @return The list of installed themes
	 */
	final DataRecordList getThemes() {
		return themes;
	}

	/** Get the current set of character images being used.
	 * 
	 * @return The character images
	 */	
	final GameInterface getCharacterImages() {
		return characterImages;
	}
	
	/** Get the main application canvas.
	 * 
	 * @return The main canvas instance
	 */
	final GameMenu getMainCanvas() {
		return mainCanvas;
	}
	
	/** Get the menu canvas.
	 * 
	 * @return The menu canvas instance
	 */
	final BluetoothMenuCanvas getGameScreen() {
		return gameScreen;
	}
	
	/** Get the current running state.
	 * 
	 * @return The state the game is in
	 */
	final int getState() {
		return state;
	}
	
	/** Set the current running state.
	 * 
	 * @param newState The state the game is in
	 */
	final void setState(int newState) {
		state = newState;
	}

	/** Get the current game mode.
	 * 
	 * @return The current game mode
	 */
	final int getGameMode() {
		return gameMode;
	}

	/** Get the saved state before a pause request.
	 * 
	 * @return The saved state to return to
	 */
	final int getSavedState() {
		return savedState;
	}

    /**
     * Used to set Pause State to pause Canvas
     * @param mode
     */
	final void setPauseMode(int mode) {
		pauseMode = mode;
	}


     /**
     * Clears pause State to false
     */
    final void clearPaused(boolean pause) {
        // The argument is ignored; this always clears the flag.
        paused = false;
    }

	/** Select if sound is enabled.
	 * 
	 * @param soundEnabled True is sound is enabled
	 */
	final void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
		// Writes settings only when the value differs, so repeated calls with the same value cost
		// no storage write.
		if (settings.isSoundEnabled() != soundEnabled) {
			settings.setSoundEnabled(soundEnabled);
			settings.save();
		}
		// Players are built lazily with the current soundVolume and released when sound is off.
		// Every play and stop call made while soundEnabled is true depends on this having created
		// all three.
		if (this.soundEnabled) {
			if (activateSound == null) {
				activateSound = new SoundPlayer("/norrador/res/ACTIVATE.WAV", soundVolume);;
			}
			if (activateSoundAlt == null) {
				activateSoundAlt = new SoundPlayer("/norrador/res/ACTIVATE.WAV", soundVolume);
			}
			if (beepSound == null) {
				beepSound = new SoundPlayer("/norrador/res/BEEPDOUB.wav", soundVolume);
			}
		} else {
			if (activateSound != null) {
				activateSound.release();
				activateSound = null;
			}
			if (activateSoundAlt != null) {
				activateSoundAlt.release();
				activateSoundAlt = null;
			}
			if (beepSound != null) {
				beepSound.release();
				beepSound = null;
			}
		}
	}

	/** Gets the spacing needed for the full screen view in pixels. 
	 * 
	 * @return The spacing computed from the screen width
	 */
	final int getOffsetY() {
		return offsetY;
	}
	
	/** Gets the spacing needed for the full screen view in pixels. 
	 * 
	 * @return The spacing computed from the screen height
	 */
	final int getOffsetX() {
		return offsetX;
	}	
	final int getScreenWidth() {
		return screenWidth;
	}	
	final int getScreenHeight() {
		return screenHeight;
	}

	/** Sets the current sound volume.
	 * 
	 * @param volume The volume to play sounds at
	 */
	final void setSoundVolume(int volume) {
		// The volume is kept even while sound is off, so players created later by setSoundEnabled
		// start at this level.
		soundVolume = volume;
		if (soundEnabled) {
			if (activateSound != null) {
				activateSound.setVolume(volume);
			}
			if (activateSoundAlt != null) {
				activateSoundAlt.setVolume(volume);
			}
			if (beepSound != null) {
				beepSound.setVolume(volume);
			}
		}
	}
	final void playSelectSound() {
		if (soundEnabled) {
			// If both handles are busy, the first one is restarted instead, so a rapid third press
			// cuts off the oldest sound rather than being dropped.
			if (activateSound.player.getState() == Player.STARTED) {
				if (activateSoundAlt.player.getState() != Player.STARTED) {
					// Use second sound handle so that the short sound can play while the first is still playing
					activateSoundAlt.play();
				} else {
					// Restart first sound handle
					activateSound.stopPlayback();
					activateSound.play();
				}				
			} else {
				activateSound.play();
			}
		}
	}
	
	final void playBeep() {
		if (soundEnabled) {
			beepSound.play();
		}
	}

	/** Causes the device to vibrate for 2 seconds (long vibrate)
	 * when sound is enabled.
	 */
	final void vibrate2() {
		if (soundEnabled) {
			// Display.vibrate takes milliseconds, so 2000 gives a two second vibration.
			Display.getDisplay(this).vibrate(2000);
		}
	}
    /**
     * Returns the label list for the current state, or null for any state not listed. Many
     * dialog-like states share defaultMenu, which holds only a back entry.
     */
    public ObjectList GetMenuArray() {
        ObjectList varList = null;
        // Must stay in step with GetMenuImage, because each label index is drawn with the image at
        // the same index.
        switch (state) {
            case 1:
                varList = mainMenu;
                break;
            case 2:
                varList = optionsMenu;
                break;
            case 4:
                varList = characterMenu;
                break;
            case 6:
                varList = helpMenu;
                break;
            case 14:
                varList = playerMenu;
                break;
            case 16:
            case 59:
                varList = defaultMenu;
                break;
            case 18:
                varList = gameSettingsMenu;
                break;
            case 19:
                varList = themeMenu;
                break;
            case 20:
                varList = languageMenu;
                break;
            case 26:
                varList = defaultMenu;
                break;
            case 32:
            case 46:
                varList = defaultMenu;
                break;
            case 34:
                varList = defaultMenu;
                break;
           case 35:
                varList = soundMenu;
                break;
            case 36:
                varList = bluetoothMenu;
                break;
            case 37:
                varList = defaultMenu;
                break;
            case 39:
                varList = defaultMenu;
                break;
            case 40:
                varList = defaultMenu;
                break;
            case 42:
                varList = defaultMenu;
                break;
            case 43:
                varList = defaultMenu;
                break;
            case 44:
                varList = defaultMenu;
                break;
            case 45:
                varList = resultMenu;
                break;
            case 47:
                varList = characterMenu;
                break;
            // State 48 reuses the character labels, but GetMenuImage pairs them with the dice
            // images.
            case 48:
                varList = characterMenu;
                break;
            case 49:
                varList = winLoseMenu;
                break;
            case 50:
                varList = charSelectMenu;
                break;
			case 51:
				varList = notesMenu;
				break;
			case 52:
				varList = startLangMenu;
				break;
			case 53:
				varList = startSoundMenu;
				break;
        }
        return varList;
    }

     /** Gets the image array associated with the menu array
      *
      * @return The image array for the menu
      */

    public ObjectList GetMenuImage() {
        ObjectList varImage = null;
        switch (state) {
            case 1:
                varImage = mainMenuImages;
                break;
            case 2:
                varImage = optionsMenuImages;
                break;
            case 4:
                varImage = characterMenuImages;
                break;
            case 6:
                varImage = helpMenuImages;
                break;
            case 14:
                varImage = playerMenuImages;
                break;
            case 16:
            case 59:
                varImage = defaultMenuImages;
                break;
            case 18:
                varImage = gameSettingsImages;
                break;
            case 19:
                varImage = themeMenuImages;
                break;
            case 20:
                varImage = languageImages;
                break;
            case 26:
                varImage = defaultMenuImages;
                break;
            case 32:
            case 46:
                varImage = defaultMenuImages;
                break;
            case 34:
                varImage = defaultMenuImages;
                break;
           case 35:
                varImage = soundMenuImages;
                break;
            case 36:
                varImage = bluetoothMenuImages;
                break;
            case 37:
                varImage = defaultMenuImages;
                break;
            case 39:
                varImage = defaultMenuImages;
                break;
            case 40:
                varImage = defaultMenuImages;
                break;
            case 42:
                varImage = defaultMenuImages;
                break;
            case 43:
                varImage = defaultMenuImages;
                break;
            case 44:
                varImage = defaultMenuImages;
                break;
            case 45:
                varImage = resultMenuImages;
                break;
            case 47:
                varImage = characterMenuImages;
                break;
            case 48:
                varImage = diceMenuImages;
                break;
            case 49:
                varImage = winLoseMenuImages;
                break;
            case 50:
                varImage = charSelectMenuImages;
                break;
			case 51:
				varImage = notesMenuImages;
				break;
			case 52:
				varImage = startLangImages;
				break;
			case 53:
				varImage = startSoundImages;
				break;
        }
        return varImage;
    }

	/** Gets the screen size option computed for this device.
	 *
	 * @return The screen size option
	 */
    public int GetScreenSize() {

        return screenSize;
    }

	// MIDlet concrete methods
	
	/** 
	 * Called when the MIDlet is made active, e.g. to continue play after
	 * a phone call. 
	 */
	public void startApp() {
		// There are three cases. Nothing is saved and the app was never paused on a first launch.
		// Nothing is saved but the app was paused when the pause happened before any state worth
		// saving. Otherwise a saved state is being resumed.
		if ((savedState == 0) && !paused) {
			// First time startup
			//show loading screen
			mainCanvas = new GameMenu();

			// The menu canvas is shown as a loading screen before strings and resources load, so
			// something is on screen during initGame.
			mainCanvas.start();
			//set fullscreen to true
			mainCanvas.setFullScreenMode(true);
			mainCanvas.prepareDisplay();
			//set current screen to loading
			Display.getDisplay(this).setCurrent(mainCanvas);

			//set up languages for gui
			this.strings.ensureLoaded();

			// Frees memory before initGame loads themes, images and menus.
			System.gc();
			initGame();
		} else if ((savedState == 0) && paused) {
			// No state was saved, so the whole game is set up again from the stored settings.
			initGame();
		} else {
			// Restored from pause, restore the game if possible
			if (gameScreen != null) {
				// The game screen is only restored if it exists; otherwise startApp does nothing
				// on resume.
				gameScreen.markShown();
				Display.getDisplay(this).setCurrent(gameScreen);
				gameScreen.resumeLoop();
			}
		}
	}
	/**
	 * Rebuilds the localized menus after a language change. The lists are emptied first so the old
	 * labels and images can be collected before loadMenus allocates new ones.
	 */
	public void ResetLang() {
		optionsMenu.clear();
		optionsMenuImages.clear();
		helpMenu.clear();
		helpMenuImages.clear();
		playerMenu.clear();
		playerMenuImages.clear();
		gameSettingsMenu.clear();
		gameSettingsImages.clear();
		languageMenu.clear();
		languageImages.clear();
		soundMenu.clear();
		soundMenuImages.clear();
		defaultMenu.clear();
		defaultMenuImages.clear();
		resultMenu.clear();
		resultMenuImages.clear();
		characterMenu.clear();
		characterMenuImages.clear();
		diceMenuImages.clear();
		winLoseMenu.clear();
		winLoseMenuImages.clear();
		charSelectMenu.clear();
		charSelectMenuImages.clear();
		startLangMenu.clear();
		startLangImages.clear();
		startSoundMenu.clear();
		startSoundImages.clear();
		System.gc();
		loadMenus();
	}
	/** Called when the MIDlet is made inactive, e.g. to pause a game when
	 * a phone call occurs.
	 */
	public void pauseApp() {

		/* 
		 * We must be careful: we may have already been paused, in which
		 * case we should not replace the saved state to the currently
		 * running activity, when that running activity will in fact be
		 * "pause canvas".
		 */
        if (!paused){
            // Set before anything else so a repeated pauseApp call skips the whole block.
            paused = true;

		//make sure to stop playing any sounds before pausing the game, to ensure there 
		//are no handles left over that can prevent the sound being played by another 
		//applications
		if (soundEnabled) {
				// Requires all three players to exist, which setSoundEnabled(true) ensures.
				beepSound.stopPlayback();
				activateSound.stopPlayback();
				activateSoundAlt.stopPlayback();
            }

		// In these game states the state is saved only when both screens exist; otherwise the
		// method returns early without showing the loading screen.
		if ((state == 48) || (state == 47) || (state == 22)) {
			// Save the state only if both screens exist
			if ((gameScreen == null) || (mainCanvas == null)) {
				return;
			}
			savedState = state;
			mainCanvas.suspend();
			gameScreen.resumeLoop();
		} else if ((pauseMode == 56) || (pauseMode == 54)) {
				if ((state != 39) && (state != 44)) {
					savedState = state;
					mainCanvas.pauseLink();
					gameScreen.handleLinkDown();
				}
				return;
			} else if (pauseMode == 55) {
				if (state != 44) {
					savedState = state;
					mainCanvas.pauseLink();
					gameScreen.handleLinkBroken();
				}
				return;
			} else if (state == 0) {
				// Pause during load, there is nothing to preserve or
				// restore
				return;
			} else if ((gameScreen != null) && (mainCanvas != null)) {
				savedState = state;
				mainCanvas.pause();
				gameScreen.resumeLoop();
			} else {
				
				// Ensure game is created before canvas is created
				if (mainCanvas == null) {
					mainCanvas = new GameMenu();
					mainCanvas.start();
					mainCanvas.suspend();
				} else {
					mainCanvas.pause();
				}
				
				if (gameScreen == null) {
					gameScreen = new BluetoothMenuCanvas();
					// Start the main game loop
					gameScreen.start();
				}
			}
		// Reached only by the branches that did not return early; gameScreen is non-null here on
		// every such path.
		gameScreen.showCopyright();
        }
	}


	/**
	 * Called to shutdown the MIDlet. Destroy and saves the 
	 * state of the application.
	 * 
	 * @param unconditional If true, terminate without request.
	 */
	public void destroyApp(boolean unconditional) {
		//destroy everything and exit correctly
		if (mainCanvas != null) {
			// Asks the canvas to stop, then polls up to 5 times with 100 ms waits (about 0.5 s in
			// all) before disposing it even if it has not stopped.
			mainCanvas.requestStop();
			int count = 5;
			while (!mainCanvas.isStopped() && (count > 0)) {
				count--;
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				// Ignore the exception, and just exit
				}
			}
			mainCanvas.dispose();
			mainCanvas = null;
		}
		if (gameScreen != null) {
			gameScreen.cleanup();
			gameScreen = null;
		}
		if (strings != null) {
			strings.release();
			strings = null;
		}
		if (settings != null) {
			// Settings are saved before close, so the last changes are kept.
			settings.save();
			settings.close();
			settings = null;
		}
		if (currentTheme != null) {
			currentTheme.release();
			currentTheme = null;
		}		
		if (themes != null) {
			themes.clear();
			themes = null;
		}		
		if (characterImages != null) {
			characterImages.release();
			characterImages = null;
		}		
		// Runs last so discoverability is restored even after the other resources have been
		// released.
		if (bluetoothAvailable) {
			// If Bluetooth is supported, restore the discoverable mode
			// Bluetooth may be supported, but not present, handle
			// the fault on the attempted restore and don't crash
			try {
				LocalDevice device = LocalDevice.getLocalDevice();
				device.setDiscoverable(savedDiscoverable);
			} catch (BluetoothStateException ex)	{
				// Ignore and don't report, already being shutdown
			}
		}
	}
	

	/**
	 * Exceptions from destroyApp are swallowed so notifyDestroyed is always reached once an
	 * instance exists.
	 */
	public static void quitApp() {
		if (instance != null) {
			try {
				instance.destroyApp(true);
			} catch (Exception ex) {
				// Ignore the exception, and just exit
			}
			System.gc();  // free everything we can 
			instance.notifyDestroyed();
		}
	}	
	
	public static void logScreenDisplayed(Display display) {
	}

	public static void logScreenClosed() {
	}
	/**
	 * platformRequest returns true when the MIDlet must exit before the browser can open the link;
	 * in that case, and on any failure, string 37 is shown for 4 seconds.
	 */
	public void GoInterWeb(){

        Alert error = null;
         try{
             if (platformRequest("http://www.game.example")){
                error = new Alert("",strings.getString(37), null, AlertType.ERROR);
                error.setTimeout(4000);
                Display.getDisplay(this).setCurrent(error);
            }
         }
         catch(Exception ex)
                {
                error = new Alert("",strings.getString(37), null, AlertType.ERROR);
                error.setTimeout(4000);
                Display.getDisplay(this).setCurrent(error);
         }
	}
	/**
	 * Same handling as GoInterWeb for a different address.
	 */
	public void GoJessWeb(){

        Alert error = null;
         try{
             if (platformRequest("http://www.artist.example/page.htm")){
                error = new Alert("",strings.getString(37), null, AlertType.ERROR);
                error.setTimeout(4000);
                Display.getDisplay(this).setCurrent(error);
            }
         }
         catch(Exception ex)
                {
                error = new Alert("",strings.getString(37), null, AlertType.ERROR);
                error.setTimeout(4000);
                Display.getDisplay(this).setCurrent(error);
         }
	}
	/**
	 * Same handling as GoInterWeb for a different address.
	 */
	public void GoRumbleXWeb(){

        Alert error = null;
         try{
             if (platformRequest("http://www.publisher.example")){
                error = new Alert("",strings.getString(37), null, AlertType.ERROR);
                error.setTimeout(4000);
                Display.getDisplay(this).setCurrent(error);
            }
         }
         catch(Exception ex)
                {
                error = new Alert("",strings.getString(37), null, AlertType.ERROR);
                error.setTimeout(4000);
                Display.getDisplay(this).setCurrent(error);
         }
	}
	public void DisplayScreenbyState(){
	}

	/**
	 * Rebuilds the theme list in a fixed order; the theme menu and themes.select rely on that
	 * order and on the ids given to setup.
	 */
	private void loadThemes(int scale) {
		GameModel temp;
		GameModel temp1;
		GameModel temp2;
		GameModel temp3;
		GameModel temp4;
		GameModel temp5;
		GameModel temp6;
		GameModel temp7;
		GameModel temp8;
		GameModel temp9;
		GameModel temp10;
		GameModel temp11;
		// Load the default list of internal themes
		temp = new GameModel();
		temp1 = new GameModel();
		temp2 = new GameModel();
		temp3 = new GameModel();
		temp4 = new GameModel();
		temp5 = new GameModel();
		temp6 = new GameModel();
		temp7 = new GameModel();
		temp8 = new GameModel();
		temp9 = new GameModel();
		temp10 = new GameModel();
		temp11 = new GameModel();
		// Cleared first so a repeated call does not append duplicate themes.
		themes.clear();
		// Add theme 0
		switch(scale) {
			// Scale 1 (small screens) uses 16 and 8 as the size arguments; every other scale uses
			// 20 and 10.
			case 1:
				temp2.setup(0, "Red Vs Blue", "User One", "U1RB", "/norrador/themes/",
						16, 8,
						GameModel.getRedColour(scale), GameModel.getBlueColour(scale));
				break;
			case 3:
				temp2.setup(0, "Red Vs Blue", "User One", "U1RB", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), GameModel.getBlueColour(scale));
				break;
			default:
				temp2.setup(0, "Red Vs Blue", "User One", "U1RB", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), GameModel.getBlueColour(scale));
				break;
		} 
		// Every theme gets a black background and two player colours that match the two colours
		// passed to setup.
		temp2.setBackground(new Color(0, 0, 0), 0);
		temp2.addColour(new Color(0, 255, 255), 0);
		temp2.addColour(new Color(255, 0, 0), 0);
		themes.add(temp2);

		// Add theme 1, theme 0 with reversed colours
		switch(scale) {
			case 1:
				temp3.setup(1, "Blue Vs Red", "User One", "U1BR", "/norrador/themes/",
						16, 8,
						GameModel.getBlueColour(scale), GameModel.getRedColour(scale));
				break;
			case 3:
				temp3.setup(1, "Blue Vs Red", "User One", "U1BR", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), GameModel.getRedColour(scale));
				break;
			default:
				temp3.setup(1, "Blue Vs Red", "User One", "U1BR", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), GameModel.getRedColour(scale));
				break;
		}
		temp3.setBackground(new Color(0, 0, 0), 0);
		temp3.addColour(new Color(0, 255, 255), 0);
		temp3.addColour(new Color(255, 0, 0), 0);
		themes.add(temp3);

			// Add theme 2
		switch(scale) {
			// Green is passed as 0, not through a GameModel colour getter.
			case 1:
				temp.setup(2, "Green Vs Yellow", "User One", "U1GY", "/norrador/themes/",
						16, 8,
						0, GameModel.getYellowColour(scale));
				break;
			case 3:
				temp.setup(2, "Green Vs Yellow", "User One", "U1GY", "/norrador/themes/",
						20, 10,
						0, GameModel.getYellowColour(scale));
				break;
			default:
				temp.setup(2, "Green Vs Yellow", "User One", "U1GY", "/norrador/themes/",
						20, 10,
						0, GameModel.getYellowColour(scale));
				break;
		}
		temp.setBackground(new Color(0, 0, 0), 0);
		temp.addColour(new Color(0, 255, 0), 0);
		temp.addColour(new Color(255, 255, 0), 0);
		themes.add(temp);

		// Add theme 3
		switch(scale) {
			case 1:
				temp1.setup(3, "Yellow Vs Green", "User One", "U1YG", "/norrador/themes/",
						16, 8,
						GameModel.getYellowColour(scale), 0);
				break;
			case 3:
				temp1.setup(3, "Yellow Vs Green", "User One", "U1YG", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), 0);
				break;
			default:
				temp1.setup(3, "Yellow Vs Green", "User One", "U1YG", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), 0);
				break;
		}
		temp1.setBackground(new Color(0, 0, 0), 0);
		temp1.addColour(new Color(0, 255, 0), 0);
		temp1.addColour(new Color(255, 255, 0), 0);
		themes.add(temp1);

		// Add theme 4
		switch(scale) {
			case 1:
				temp4.setup(4, "Green Vs Red", "User One", "U1GR", "/norrador/themes/",
						16, 8,
						0, GameModel.getRedColour(scale));
				break;
			case 3:
				temp4.setup(4, "Green Vs Red", "User One", "U1GR", "/norrador/themes/",
						20, 10,
						0, GameModel.getRedColour(scale));
				break;
			default:
				temp4.setup(4, "Green Vs Red", "User One", "U1GR", "/norrador/themes/",
						20, 10,
						0, GameModel.getRedColour(scale));
				break;
		}
		temp4.setBackground(new Color(0, 0, 0), 0);
		temp4.addColour(new Color(0, 255, 0), 0);
		temp4.addColour(new Color(255, 0, 0), 0);
		themes.add(temp4);

			// Add theme 5
		switch(scale) {
			case 1:
				temp5.setup(5, "Red Vs Green", "User One", "U1RG", "/norrador/themes/",
						16, 8,
						GameModel.getRedColour(scale), 0);
				break;
			case 3:
				temp5.setup(5, "Red Vs Green", "User One", "U1RG", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), 0);
				break;
			default:
				temp5.setup(5, "Red Vs Green", "User One", "U1RG", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), 0);
				break;
		}
		temp5.setBackground(new Color(0, 0, 0), 0);
		temp5.addColour(new Color(0, 255, 0), 0);
		temp5.addColour(new Color(255, 0, 0), 0);
		themes.add(temp5);
		// Add theme 6
		switch(scale) {
			case 1:
				temp6.setup(6, "Red Vs Yellow", "User One", "U1RY", "/norrador/themes/",
						16, 8,
						GameModel.getRedColour(scale), GameModel.getYellowColour(scale));
				break;
			case 3:
				temp6.setup(6, "Red Vs Yellow", "User One", "U1RY", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), GameModel.getYellowColour(scale));
				break;
			default:
				temp6.setup(6, "Red Vs Yellow", "User One", "U1RY", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), GameModel.getYellowColour(scale));
				break;
		}
		temp6.setBackground(new Color(0, 0, 0), 0);
		temp6.addColour(new Color(255, 255, 0), 0);
		temp6.addColour(new Color(255, 0, 0), 0);
		themes.add(temp6);

		// Add theme 7
		switch(scale) {
			case 1:
				temp7.setup(7, "Yellow Vs Red", "User One", "U1YR", "/norrador/themes/",
						16, 8,
						GameModel.getYellowColour(scale), GameModel.getRedColour(scale));
				break;
			case 3:
				temp7.setup(7, "Yellow Vs Red", "User One", "U1YR", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), GameModel.getRedColour(scale));
				break;
			default:
				temp7.setup(7, "Yellow Vs Red", "User One", "U1YR", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), GameModel.getRedColour(scale));
				break;
		}
		temp7.setBackground(new Color(0, 0, 0), 0);
		temp7.addColour(new Color(255, 255, 0), 0);
		temp7.addColour(new Color(255, 0, 0), 0);
		themes.add(temp7);

		// Add theme 8
		switch(scale) {
			case 1:
				temp8.setup(8, "Green Vs Blue", "User One", "U1GB", "/norrador/themes/",
						16, 8,
						0, GameModel.getBlueColour(scale));
				break;
			case 3:
				temp8.setup(8, "Green Vs Blue", "User One", "U1GB", "/norrador/themes/",
						20, 10,
						0, GameModel.getBlueColour(scale));
				break;
			default:
				temp8.setup(8, "Green Vs Blue", "User One", "U1GB", "/norrador/themes/",
						20, 10,
						0, GameModel.getBlueColour(scale));
				break;
		}
		temp8.setBackground(new Color(0, 0, 0), 0);
		temp8.addColour(new Color(0, 255, 0), 0);
		temp8.addColour(new Color(0, 0, 255), 0);
		themes.add(temp8);

		// Add theme 9
		switch(scale) {
			case 1:
				temp9.setup(9, "Blue Vs Green", "User One", "U1BG", "/norrador/themes/",
						16, 8,
						GameModel.getBlueColour(scale), 0);
				break;
			case 3:
				temp9.setup(9, "Blue Vs Green", "User One", "U1BG", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), 0);
				break;
			default:
				temp9.setup(9, "Blue Vs Green", "User One", "U1BG", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), 0);
				break;
		}
		temp9.setBackground(new Color(0, 0, 0), 0);
		temp9.addColour(new Color(0, 255, 0), 0);
		temp9.addColour(new Color(0, 0, 255), 0);
		themes.add(temp9);

		// Add theme 10
		switch(scale) {
			case 1:
				temp10.setup(10, "Yellow Vs Blue", "User One", "U1YB", "/norrador/themes/",
						16, 8,
						GameModel.getYellowColour(scale), GameModel.getBlueColour(scale));
				break;
			case 3:
				temp10.setup(10, "Yellow Vs Blue", "User One", "U1YB", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), GameModel.getBlueColour(scale));
				break;
			default:
				temp10.setup(10, "Yellow Vs Blue", "User One", "U1YB", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), GameModel.getBlueColour(scale));
				break;
		}
		temp10.setBackground(new Color(0, 0, 0), 0);
		temp10.addColour(new Color(255, 255, 0), 0);
		temp10.addColour(new Color(0, 0, 255), 0);
		themes.add(temp10);

		// Add theme 11
		switch(scale) {
			case 1:
				temp11.setup(11, "Blue Vs Yellow", "User One", "U1BY", "/norrador/themes/",
						16, 8,
						GameModel.getBlueColour(scale), GameModel.getYellowColour(scale));
				break;
			case 3:
				temp11.setup(11, "Blue Vs Yellow", "User One", "U1BY", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), GameModel.getYellowColour(scale));
				break;
			default:
				temp11.setup(11, "Blue Vs Yellow", "User One", "U1BY", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), GameModel.getYellowColour(scale));
				break;
		}
		temp11.setBackground(new Color(0, 0, 0), 0);
		temp11.addColour(new Color(255, 255, 0), 0);
		temp11.addColour(new Color(0, 0, 255), 0);
		themes.add(temp11);

	}

	/** Compute the game screen size.
	 * 
	 * @return The screen size option for the current device
	 */
	private int computeScale() {
		// Chooses scale 1, 2 or 3 by screen band and centres the layout. For example, a 240x320
		// screen is neither at most 176x208 nor below 220x260, but is below 360x350, so scale is
		// 2, offsetX = (320-260)/2 = 30 and offsetY = (240-220)/2 = 10.
		int scale = 3;
		offsetY = 0;
		offsetX = 0;
		// Screens at or below 176x208 use scale 1 with no offset.
		if ((screenHeight <= 208) || (screenWidth <= 176)) {
			scale = 1;
			mainCanvas.setSmallScreen(true);
		} else if ((screenHeight < 260) || (screenWidth < 220)) {
			scale = 1;
			if (screenHeight > 208) {
				offsetX = (screenHeight - 208) / 2;
			}
			if (screenWidth > 176) {
				offsetY = (screenWidth - 176) / 2;
			}
			mainCanvas.setSmallScreen(true);
		} else if ((screenHeight < 350) || (screenWidth < 360)) {
			scale = 2;
			if (screenHeight > 260) {
				offsetX = (screenHeight - 260) / 2;
			}
			if (screenWidth > 220) {
				offsetY = (screenWidth - 220) / 2;
			}
		} else {
			scale = 3;
			if (screenHeight > 350) {
				offsetX = (screenHeight - 350) / 2;
			}
			if (screenWidth > 360) {
				offsetY = (screenWidth - 360) / 2;
			}
			mainCanvas.setSmallScreen(false);
		}
		
		return scale;
	}

	/** Check the device screen size is supported.
	 * 
	 * @return True if the screen size is supported 
	 */
	private boolean isScreenLargeEnough() {
		// Also stores screenWidth and screenHeight, so this must run before computeScale, which
		// reads them.
		boolean ok = true;
		// The screen must be at least 176 pixels wide and 208 pixels high
		screenWidth  = mainCanvas.getWidth();
		screenHeight = mainCanvas.getHeight();
		// The minimum size is 176x208, and a colour display is also required.
		if (screenHeight < 208) {
			ok = false;
		}
		if (screenWidth < 176) {
			ok = false;
		}
		// Check for color capability required
		if (!Display.getDisplay(this).isColor()) {
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Builds every menu as a pair of lists in which the label at index i belongs with the image at
	 * index i. If an image fails to load, that image list is left short and the rest of its block
	 * is skipped.
	 */
	private void loadMenus() {
		InterPhace app = InterPhace.instance;
		Localizer l = app.strings;
	 	app.mainMenu.clear();
    	app.mainMenu.add(l.getString(1));
		app.mainMenu.add(l.getString(3));
		app.mainMenu.add(l.getString(4));
		app.mainMenu.add(l.getString(5));
		app.mainMenu.add(l.getString(69));
		app.mainMenu.add(l.getString(68));
		app.mainMenu.add(l.getString(116));
    	app.mainMenuImages.clear();
    	try {
			app.mainMenuImages.add(Image.createImage("/norrador/res/intericon3.png"));
			app.mainMenuImages.add(Image.createImage("/norrador/res/intericon4.png"));
			app.mainMenuImages.add(Image.createImage("/norrador/res/intericonsettings.png"));
			app.mainMenuImages.add(Image.createImage("/norrador/res/gamesettings.png"));
			app.mainMenuImages.add(Image.createImage("/norrador/res/help.png"));
			app.mainMenuImages.add(Image.createImage("/norrador/res/about.png"));
			app.mainMenuImages.add(Image.createImage("/norrador/res/back.png"));
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
    	
    	// Options Menu
        app.optionsMenu.clear();
       	app.optionsMenuImages.clear();
       	app.optionsMenu.add(l.getString(1));         // 0
       	app.optionsMenu.add(l.getString(8));     	   // 1
       	
		try {
	       	app.optionsMenuImages.add(Image.createImage("/norrador/res/slice.png"));         // 0
	       	app.optionsMenuImages.add(Image.createImage("/norrador/res/back.png"));          // 1
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

	    // Character Menu
        app.characterMenuImages.clear();
        app.characterMenu.clear();
        app.diceMenuImages.clear();
        app.characterMenu.add(l.getString(15));         // 0
        app.characterMenu.add(l.getString(16));         // 1
        app.characterMenu.add(l.getString(17));        // 2
        app.characterMenu.add(l.getString(8));     	// 3
        
		try {
			app.characterMenuImages.add(Image.createImage("/norrador/res/slice.png"));          // 0
			app.characterMenuImages.add(Image.createImage("/norrador/res/slice.png"));          // 1
			app.characterMenuImages.add(Image.createImage("/norrador/res/slice.png"));          // 2
			app.characterMenuImages.add(Image.createImage("/norrador/res/back.png"));              // 3
			app.diceMenuImages.add(Image.createImage("/norrador/res/ndice.png"));             // 0
			app.diceMenuImages.add(Image.createImage("/norrador/res/ndice.png"));             // 1
			app.diceMenuImages.add(Image.createImage("/norrador/res/ndice.png"));             // 2
			app.diceMenuImages.add(Image.createImage("/norrador/res/back.png"));              // 3
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

    	
        // Help Menu
        app.helpMenu.clear();
       	app.helpMenuImages.clear();
       	app.helpMenu.add(l.getString(2));   // 0
       	app.helpMenu.add(l.getString(29));   // 1
       	app.helpMenu.add(l.getString(8));    		// 2
       	
		try {
	       	app.helpMenuImages.add(Image.createImage("/norrador/res/intericon4.png"));         // 0
	       	app.helpMenuImages.add(Image.createImage("/norrador/res/btw.png"));      // 1
	       	app.helpMenuImages.add(Image.createImage("/norrador/res/back.png"));          // 2
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
                
        // Player Menu
        app.playerMenu.clear();
       	app.playerMenuImages.clear();
        app.playerMenu.add(l.getString(20));            // 0	
       	app.playerMenu.add(l.getString(21));            // 1
		app.playerMenu.add(l.getString(93));            // 2
    	app.playerMenu.add(l.getString(22));               // 3
        app.playerMenu.add(l.getString(8));                 // 4
        
		try {
	       	app.playerMenuImages.add(Image.createImage("/norrador/res/playeredit.png"));         // 0
	       	app.playerMenuImages.add(Image.createImage("/norrador/res/intericon3.png"));         // 1	
			app.playerMenuImages.add(Image.createImage("/norrador/res/rxicon.png"));         // 2
				app.playerMenuImages.add(Image.createImage("/norrador/res/playerupload.png"));         // 3
	       	app.playerMenuImages.add(Image.createImage("/norrador/res/back.png"));          // 4
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
                
        // Settings Menu
        app.gameSettingsMenu.clear();
       	app.gameSettingsImages.clear();     
        app.gameSettingsMenu.add(l.getString(24));      // 0
        app.gameSettingsMenu.add(l.getString(25));        // 1
        app.gameSettingsMenu.add(l.getString(26));        // 2
    	app.gameSettingsMenu.add(l.getString(8));                  // 3
    	
		try {
	       	app.gameSettingsImages.add(Image.createImage("/norrador/res/gamesettings.png"));     // 0
	       	app.gameSettingsImages.add(Image.createImage("/norrador/res/flguk.png"));            // 1
	       	app.gameSettingsImages.add(Image.createImage("/norrador/res/notes.png"));            // 2
	       	app.gameSettingsImages.add(Image.createImage("/norrador/res/back.png"));             // 3
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

        // Language Menu
        app.languageMenu.clear();
       	app.languageImages.clear();
        app.languageMenu.add(l.getString(85));         // 0
        app.languageMenu.add(l.getString(87));          // 1
        app.languageMenu.add(l.getString(86));          // 2
        app.languageMenu.add(l.getString(8));            // 3
		try {
			app.languageImages.add(Image.createImage("/norrador/res/flguk.png"));        // 0
			app.languageImages.add(Image.createImage("/norrador/res/flggerm.png"));      // 1
			app.languageImages.add(Image.createImage("/norrador/res/flgfran.png"));      // 2
			app.languageImages.add(Image.createImage("/norrador/res/back.png"));      // 3
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

		// Start Language Menu
		app.startLangMenu.clear();
		app.startLangImages.clear();
		app.startLangMenu.add(l.getString(85));         // 0
		app.startLangMenu.add(l.getString(87));          // 1
		app.startLangMenu.add(l.getString(86));          // 2
		// The start-up menus end with string 116 instead of the usual back label 8.
		app.startLangMenu.add(l.getString(116));            // 3
		try {
			app.startLangImages.add(Image.createImage("/norrador/res/flguk.png"));        // 0
			app.startLangImages.add(Image.createImage("/norrador/res/flggerm.png"));      // 1
			app.startLangImages.add(Image.createImage("/norrador/res/flgfran.png"));      // 2
			app.startLangImages.add(Image.createImage("/norrador/res/back.png"));      // 3
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println(ex.toString());
		}

		// Sound Settings Menu
        app.soundMenu.clear();
       	app.soundMenuImages.clear();
        app.soundMenu.add(l.getString(103));           // 0
        app.soundMenu.add(l.getString(105));          // 1
        app.soundMenu.add(l.getString(8));      	   // 2
        
        try {
	       app.soundMenuImages.add(Image.createImage("/norrador/res/slice.png"));         // 0
	       app.soundMenuImages.add(Image.createImage("/norrador/res/rxicon.png"));          // 1
	       app.soundMenuImages.add(Image.createImage("/norrador/res/back.png"));             // 2
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
   
       
        // Default Menu used by multiple menus
        app.defaultMenu.clear();
       	app.defaultMenuImages.clear();
    	app.defaultMenu.add(l.getString(8));	   // 0
		try {
	       	app.defaultMenuImages.add(Image.createImage("/norrador/res/back.png"));          // 0
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
       
        // Option Result Menu
        app.resultMenu.clear();
       	app.resultMenuImages.clear();
    	app.resultMenu.add(l.getString(50));   // 0
    	app.resultMenu.add(l.getString(9));	   // 1
		try {
	       	app.resultMenuImages.add(Image.createImage("/norrador/res/slice.png"));   		  // 0
	       	app.resultMenuImages.add(Image.createImage("/norrador/res/back.png"));          // 1
		} catch (IOException ex) {
			// For this menu and the ones below, an image failure is also shown as an alert that
			// stays until dismissed.
			Alert error = new Alert("Error", ex.toString(), null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(error);
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
             
        // Win/Lose Menu
        app.winLoseMenu.clear();
       	app.winLoseMenuImages.clear();
       	app.winLoseMenu.add(l.getString(113));        // 0
    	app.winLoseMenu.add(l.getString(8));        // 1

		try {
	       	app.winLoseMenuImages.add(Image.createImage("/norrador/res/slice.png"));          // 0
	       	app.winLoseMenuImages.add(Image.createImage("/norrador/res/back.png"));              // 1
		} catch (IOException ex) {
			Alert error = new Alert("Error", ex.toString(), null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(error);
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

		// Notes Menu
		app.notesMenu.clear();
		app.notesMenuImages.clear();
		app.notesMenu.add(l.getString(39));        // 0
		app.notesMenu.add(l.getString(40));        // 1
		app.notesMenu.add(l.getString(8));        // 2

		try {
			app.notesMenuImages.add(Image.createImage("/norrador/res/notes.png"));          // 0
			app.notesMenuImages.add(Image.createImage("/norrador/res/nonotes.png"));              // 1
			app.notesMenuImages.add(Image.createImage("/norrador/res/back.png"));
		} catch (IOException ex) {
			Alert error = new Alert("Error", ex.toString(), null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(error);
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

		// Start Menu Notes Menu
		app.startSoundMenu.clear();
		app.startSoundImages.clear();
		app.startSoundMenu.add(l.getString(39));        // 0
		app.startSoundMenu.add(l.getString(40));        // 1
		app.startSoundMenu.add(l.getString(116));        // 2

		try {
			app.startSoundImages.add(Image.createImage("/norrador/res/notes.png"));          // 0
			app.startSoundImages.add(Image.createImage("/norrador/res/nonotes.png"));              // 1
			app.startSoundImages.add(Image.createImage("/norrador/res/back.png"));
		} catch (IOException ex) {
			Alert error = new Alert("Error", ex.toString(), null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(error);
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

        // Bluetooth Menu
    	SetBTMenu(l);
        SetCharMenu(l);
        
        // Theme Menu
        app.themeMenu.clear();
       	app.themeMenuImages.clear();
       	// Theme entries follow the order of the themes list, so index i selects themes.get(i); the
       	// back entry is appended last.
       	DataRecordList list = app.themes;
    	for (int i = 0; i < list.getSize(); i++) {
      		GameModel theme = (GameModel) list.get(i);
       		app.themeMenuImages.add(theme.getIcon(this.GetScreenSize()));
       		app.themeMenu.add(theme.getName());
       		System.gc();
    	}
    	app.themeMenu.add(l.getString(8));
 		try {
	       	app.themeMenuImages.add(Image.createImage("/norrador/res/back.png")); 
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
	}

	public void clearStartLang() {
		startLangMenu.clear();
		startLangImages.clear();
		// After this, state 52 gets empty menus, until ResetLang fills them again.
		startLangMenu = new ObjectList();
		startLangImages = new ObjectList();
		}
	public void clearStartSound() {
		startSoundMenu.clear();
		startSoundImages.clear();
		// After this, state 53 gets empty menus, until ResetLang fills them again.
		startSoundMenu = new ObjectList();
		startSoundImages = new ObjectList();
	}
	public void SetBTMenu(Localizer l) {
	   	// Bluetooth Menu
        bluetoothMenu.clear();
       	bluetoothMenuImages.clear();
        bluetoothMenu.add(l.getString(60));
        bluetoothMenu.add(l.getString(61));
    	bluetoothMenu.add(l.getString(8)); 	   // 2
   
		try {
	       	bluetoothMenuImages.add(Image.createImage("/norrador/res/slice.png"));   		  // 0
	       	bluetoothMenuImages.add(Image.createImage("/norrador/res/ndice.png"));          // 1
	       	bluetoothMenuImages.add(Image.createImage("/norrador/res/back.png"));            // 2
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
	}

	public void SetCharMenu(Localizer l) {
	   	// Character Select Menu
        charSelectMenu.clear();
       	charSelectMenuImages.clear();
        charSelectMenu.add("Slice");
        charSelectMenu.add("NDice");
    	charSelectMenu.add(l.getString(8)); 	   // 2
   
		try {
	       	charSelectMenuImages.add(Image.createImage("/norrador/res/slice.png"));   		  // 0
	       	charSelectMenuImages.add(Image.createImage("/norrador/res/ndice.png"));          // 1
	       	charSelectMenuImages.add(Image.createImage("/norrador/res/back.png"));            // 2
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
	}
	public void LoadCharacter(){

		// Returns without loading when settings or the menu canvas are missing; gameScreen must
		// already exist because setIcon is called on it.
		if ((settings == null) || (mainCanvas == null)) {
					return;
		    }
			
			try {
				// The sheet holds 208x178 frames stacked vertically: rows at y 0 and 178 are one
				// character's win images, and rows at 356 and 534 are the other's.
				Image characterImage = Image.createImage("/norrador/res/WinLoose.png");
				if (settings.isSliceCharacter()) {
					characterImages.setOffenseWinImage(Image.createImage(characterImage, 0, 0, 208, 178, Sprite.TRANS_NONE));
					characterImages.setDefenseWinImage(Image.createImage(characterImage, 0, 178, 208, 178, Sprite.TRANS_NONE));
				Image Icon = Image.createImage("/norrador/res/intericon.png");
				gameScreen.setIcon(Icon);
				}
				else {
					characterImages.setOffenseWinImage(Image.createImage(characterImage, 0, 356, 208, 178, Sprite.TRANS_NONE));
					characterImages.setDefenseWinImage(Image.createImage(characterImage, 0, 534, 208, 178, Sprite.TRANS_NONE));
					Image Icon = Image.createImage("/norrador/res/INTERICONNDICE.PNG");
					gameScreen.setIcon(Icon);
				}

			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

	/** Setup the main game. */
	private void initGame() {
		// Check whether the settings have already been stored
		if (Settings.exists()) {
			// Load the stored settings
			settings.load();

			// Volume is applied before sound is enabled so the players created by setSoundEnabled
			// start at the stored volume.
			setSoundVolume(settings.getSoundVolume());
			setSoundEnabled(settings.isSoundEnabled());
			settings.save();

			strings.setLanguage(settings.getLanguage());

			System.gc();  // free everything we can 

			// An unsupported screen shows string 120 for 4 seconds and quits; nothing after this
			// is loaded.
			if (!isScreenLargeEnough()) {
				// Show error and close
				Alert error = new Alert(strings.getString(119),
						strings.getString(120), 
						null, AlertType.ERROR);
				error.setTimeout(4000);
				Display.getDisplay(this).setCurrent(error);
				mainCanvas.dispose();
				mainCanvas = null;
				InterPhace.quitApp();
			} else {
				InterPhace app = this;


				// Calculate the scaling factor
				app.screenSize = app.computeScale();

				// Restore the last theme
				// Load the current theme
                app.loadThemes(app.screenSize);
				// The stored theme id picks the theme from the freshly built list, and its images
				// are loaded at the computed scale.
				app.currentTheme = app.themes.select(app.currentTheme, settings.getThemeId());
				app.currentTheme.loadImages(app.screenSize);


				app.currentTheme.prepare();

				// Reload the current character images
				app.currentTheme.loadCharacterImages(app.characterImages);

				// Load the main menu data
				app.loadMenus();
				// Reuses a game screen kept from an earlier pause.
				if (app.gameScreen == null) {
					app.gameScreen = new BluetoothMenuCanvas();
				}

				

				app.gameScreen.setFullScreenMode(true);
                // Must follow gameScreen creation, because LoadCharacter sets the icon on it.
                app.LoadCharacter();
				// Start the main game loop
				app.gameScreen.start(); 

                app.gameScreen.showGameOver(true);


                app.mainCanvas.prepareDisplay(); 

				// Show the canvas
				Display.getDisplay(this).setCurrent(gameScreen);

				//paint current menu
				app.mainCanvas.paintMenu();
				
				// The splash is released only after the game screen has been made current.
				app.mainCanvas.releaseSplash();
				app.mainCanvas.start();
                
			}
		} else {

			// First time loading, create settings for the game
			settings.setLanguage(0);
			// Set language based on the device locale
			Localizer strings = this.strings;
            int language = 0;
            // On first run, a locale starting with "fr" selects language 2, "de" selects 1, and
            // anything else or no locale keeps 0.
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
                if (locale.startsWith("fr")) {
                    language = 2;
                } else if (locale.startsWith("de")) {
                    language = 1;
                }
            }
         	strings.setLanguage(language);

			
			System.gc();  // free everything we can 

			// Default sound value that is reasonable
			settings.setSoundVolume(50);

			// Default is enabled

			settings.setSoundEnabled(true);

			setSoundVolume(settings.getSoundVolume()); //go get sound value
			setSoundEnabled(settings.isSoundEnabled()); //go get sound value

			settings.setGameMode(gameMode);

			// First time through, get the device name and use it as the
			// initial player name.
			String playerName = "Slice";
			// Falls back to "Slice" when the Bluetooth device name cannot be read.
			try {
				LocalDevice device = LocalDevice.getLocalDevice();
				if (device.getFriendlyName() != null) {
					playerName = device.getFriendlyName();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Replace spaces and dots in the name
			playerName = playerName.replace(' ', '_');
			playerName = playerName.replace('.', '_');
			settings.setPlayerName(playerName);

            settings.setDeviceName(playerName);

			settings.setFirstRun(true);

			// First run starts in state 15, and setFirstStart(true) below marks the game screen
			// for first-start handling.
			state = 15;

			// Proceed to load the images and resources

			if (!isScreenLargeEnough()) {
				// Show error and close
				Alert error = new Alert(strings.getString(119),
						strings.getString(120), 
						null, AlertType.ERROR);
				error.setTimeout(4000);
				Display.getDisplay(this).setCurrent(error);
				mainCanvas.dispose();
				mainCanvas = null;
				InterPhace.quitApp();
			} else {
				// Calculate the scaling factor
				screenSize = computeScale();
				// Restore the last theme
				// Load the current theme
                loadThemes(screenSize);
				currentTheme = themes.select(currentTheme, settings.getThemeId());
				currentTheme.loadImages(screenSize);

				currentTheme.prepare();
				

				// Reload the current character images
				currentTheme.loadCharacterImages(characterImages);

				// Load the main menu data
				loadMenus();
				if (gameScreen == null) {
					gameScreen = new BluetoothMenuCanvas();
				}

				

				gameScreen.setFullScreenMode(true);
				gameScreen.setFirstStart(true);
                LoadCharacter();                      
				// Start the main game loop
				gameScreen.start();

                mainCanvas.prepareDisplay(); 
				// Show the canvas
				Display.getDisplay(this).setCurrent(gameScreen);
				mainCanvas.paintMenu();
				

				mainCanvas.releaseSplash();	
			}
		}
	}
}

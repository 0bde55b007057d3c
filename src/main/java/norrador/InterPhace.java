/*
 * Runs the MIDlet's lifecycle and holds the shared game objects that static callers reach through
 * instance: settings, localized strings, the theme list, the board, two full-screen displayables
 * and three sound players. On first start, startApp shows the loading canvas, loads strings and
 * calls initGame. initGame either restores stored settings or builds defaults from the device
 * locale and Bluetooth name, then checks the screen, picks a scale, builds the themes and every
 * menu, and starts the game screen. The integer state picks which label list and image list
 * GetMenuArray and GetMenuImage return, so those two switches must stay in step. pauseApp records
 * the running state in savedState, which startApp later uses to resume instead of setting up
 * again.
 */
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
	private int offsetX = 0;          /** Centering spacing computed from the screen width */
	/**
	 * computeScale resets both offsets to zero and then recomputes them, and nothing else writes
	 * them. They stay 0 in the smallest band and when the screen exactly matches the base size of
	 * its band.
	 */
	private int offsetY = 0;          /** Centering spacing computed from the screen height */
	/**
	 * Filled from mainCanvas by isScreenLargeEnough. computeScale only reads them, so the size
	 * check must run before the scale is chosen.
	 */
	private int screenWidth  = 0;				  /** Screen Width */
	private int screenHeight = 0;				  /** Screen Height */
	/**
	 * Shared by every menu builder. Each label is fetched once and stored as text in a list, so
	 * the language must be set before loadMenus or ResetLang runs.
	 */
	private Localizer strings = new Localizer();

	/** The game screen */
	private BluetoothMenuCanvas gameScreen;
	/**
	 * Either loaded from storage or filled with defaults by initGame. destroyApp saves and closes
	 * it, then sets the field to null.
	 */
	private Settings settings = new Settings();
	/**
	 * loadThemes fills this with twelve built-in themes. loadMenus lists them in the theme menu in
	 * the same order.
	 */
	private DataRecordList themes = new DataRecordList();
	/**
	 * initGame replaces this with the result of themes.select for the stored theme id, then loads
	 * its images at the computed scale.
	 */
	private GameModel currentTheme = new GameModel();

	/**
	 * Current screen state. pauseApp treats 0 as still loading. Each mapped value selects a menu
	 * pair in GetMenuArray and GetMenuImage, and a value with no case gives null from both.
	 */
	private int state = 0;

	/**
	 * Gates every sound and vibration call. setSoundEnabled keeps it in step with the stored
	 * setting and creates or releases the players to match.
	 */
	private boolean soundEnabled = true;

	/**
	 * Receives the win images cut in LoadCharacter and the character images loaded from the
	 * current theme.
	 */
	private GameInterface board = new GameInterface();
	/**
	 * Set by the constructor. destroyApp tries to restore the discoverable mode only when this is
	 * true.
	 */
	private boolean bluetoothAvailable = false;
	/**
	 * Discoverable mode read at construction and written back by destroyApp, so the device's
	 * Bluetooth visibility is returned as it was found.
	 */
	private int savedDiscoverable = 0;
	/**
	 * Starts at 1. On first run initGame copies it into the new settings.
	 */
	private int gameMode = 1;
	/**
	 * Last volume given to setSoundVolume. New players created by setSoundEnabled start at this
	 * level, which is why initGame sets the volume before enabling sound.
	 */
	private int soundVolume = 0;
	/**
	 * Created only while sound is enabled, and released and nulled when it is turned off.
	 * playSelectSound, playBeep and pauseApp touch the players only when soundEnabled is true.
	 */
	private SoundPlayer activateSound = null;
	/**
	 * A second handle to the same clip. playSelectSound uses it so a new select sound can start
	 * while the first is still playing.
	 */
	private SoundPlayer activateSoundAlt = null;
	private SoundPlayer beepSound = null;
	/**
	 * Loading and menu canvas, created in startApp. isScreenLargeEnough, computeScale and initGame
	 * all call it, so it must exist before initGame runs.
	 */
	private GameMenu mainCanvas = null;
	/**
	 * Each menu is a pair of lists, labels and images, filled by loadMenus. Label i is shown with
	 * image i, so both lists of a pair must grow in the same order.
	 */
	private ObjectList mainMenu = new ObjectList();
	private ObjectList mainMenuImages = new ObjectList();
	private ObjectList optionsMenu = new ObjectList();
	private ObjectList optionsMenuImages = new ObjectList();
	private ObjectList multiplayerMenu = new ObjectList();
	private ObjectList multiplayerMenuImages = new ObjectList();
	private ObjectList playerMenu = new ObjectList();
	private ObjectList playerMenuImages = new ObjectList();
	private ObjectList gameSettingsMenu = new ObjectList();
	private ObjectList gameSettingsImages = new ObjectList();
	private ObjectList languageMenu = new ObjectList();
	private ObjectList languageImages = new ObjectList();
	private ObjectList themeMenu = new ObjectList();
	private ObjectList themeMenuImages = new ObjectList();
	private ObjectList webSiteMenu = new ObjectList();
	private ObjectList webSiteMenuImages = new ObjectList();
	private ObjectList bluetoothMenu = new ObjectList();
	private ObjectList bluetoothMenuImages = new ObjectList();
	private ObjectList defaultMenu = new ObjectList();
	private ObjectList defaultMenuImages = new ObjectList();
	private ObjectList challengeMenu = new ObjectList();
	private ObjectList challengeMenuImages = new ObjectList();
    private ObjectList difficultyMenu = new ObjectList();
    private ObjectList difficultyMenuImages = new ObjectList();
    /**
     * An image list with no label list of its own. State 48 pairs it with the difficultyMenu
     * labels.
     */
    private ObjectList diceMenuImages = new ObjectList();
    private ObjectList pauseMenu = new ObjectList();
    private ObjectList pauseMenuImages = new ObjectList();
    private ObjectList charSelectMenu = new ObjectList();
    private ObjectList charSelectMenuImages = new ObjectList();
	private ObjectList soundMenu = new ObjectList();
	private ObjectList soundMenuImages = new ObjectList();
	/**
	 * clearStartLang and clearStartSound replace the start lists with new empty ones, and
	 * loadMenus fills them again.
	 */
	private ObjectList startLangMenu = new ObjectList();
	private ObjectList startLangImages = new ObjectList();
	private ObjectList startSoundMenu = new ObjectList();
	private ObjectList startSoundImages = new ObjectList();
	
	/**
	 * State to return to. 0 means nothing is saved, which startApp reads as either a first start
	 * or a pause that happened before any state was saved.
	 */
	private int savedState = 0;
	/**
	 * Chooses how pauseApp reacts. 54, 55 and 56 take the link branches, and the starting value 57
	 * matches none of them.
	 */
	private int pauseMode = 57;
	/**
	 * Scale 1, 2 or 3 from computeScale. It is passed to loadThemes, to theme image loading and to
	 * theme icons.
	 */
	private int screenSize;

    /**
     * Makes pauseApp run its body only once. While this is true a repeated pause cannot overwrite
     * savedState. Only clearPaused sets it back to false.
     */
    private boolean paused = false;

	// Constructor

	/**
	 * Create a new instance of the InterPhace MIDlet, and save the instance
	 * object.
	 */
	public InterPhace() {
		// Publishing the instance before anything else lets static methods such as quitApp reach
		// this MIDlet.
		InterPhace.instance = this;
		try {
			// Set before the calls, so it stays true only when getLocalDevice and getDiscoverable
			// both succeed. The catch clears it.
			bluetoothAvailable = true;
			LocalDevice device = LocalDevice.getLocalDevice();
			// Saved so destroyApp can put the discoverable mode back on exit.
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

	/** Get the game board, which also holds the character win images.
	 * 
	 * @return The board
	 */	
	final GameInterface getBoard() {
		return board;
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
		// No range check. A value with no case in GetMenuArray makes both menu getters return
		// null.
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
        // Clearing the guard lets the next pauseApp call save the state and show the pause menu
        // again.
        paused = false;
    }

	/** Select if sound is enabled.
	 * 
	 * @param soundEnabled True is sound is enabled
	 */
	final void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
		// Writes back only when the value changes, so repeated calls with the same value do not
		// save the settings again.
		if (settings.isSoundEnabled() != soundEnabled) {
			settings.setSoundEnabled(soundEnabled);
			settings.save();
		}
		if (this.soundEnabled) {
			// Players are created lazily and kept. Enabling twice reuses the existing ones rather
			// than loading the clips again.
			if (activateSound == null) {
				// Both select handles load the same clip at the current soundVolume, so call
				// setSoundVolume first to set their level.
				activateSound = new SoundPlayer("/norrador/res/ACTIVATE.WAV", soundVolume);
			}
			if (activateSoundAlt == null) {
				activateSoundAlt = new SoundPlayer("/norrador/res/ACTIVATE.WAV", soundVolume);
			}
			if (beepSound == null) {
				beepSound = new SoundPlayer("/norrador/res/BEEPDOUB.wav", soundVolume);
			}
		} else {
			// Each player is released to free its handle while sound is off. The field is then
			// nulled so a later enable builds a fresh player.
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
	final int getOffsetX() {
		return offsetX;
	}
	
	/** Gets the spacing needed for the full screen view in pixels. 
	 * 
	 * @return The spacing computed from the screen height
	 */
	final int getOffsetY() {
		return offsetY;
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
		// The volume is stored even while sound is off, so players created later by
		// setSoundEnabled start at this level.
		soundVolume = volume;
		if (soundEnabled) {
			// Only existing players are updated. A null player simply picks up soundVolume when it
			// is created.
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
			// Picks a handle so that fast repeated presses are heard. If the first player is idle
			// it plays. If only it is running, the second plays. If both are running, the first is
			// stopped and started again.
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
			// Plays only while sound is enabled. The beep has a single handle, so there is no
			// overlap handling as there is for the select sound.
			beepSound.play();
		}
	}

	/** Causes the device to vibrate for 2 seconds (long vibrate)
	 * when sound is enabled.
	 */
	final void vibrate2() {
		if (soundEnabled) {
			// Display.vibrate takes milliseconds, so 2000 gives the two-second vibration.
			Display.getDisplay(this).vibrate(2000);
		}
	}
    /**
     * Maps the current state to its label list. Many states share defaultMenu, which holds only
     * the back entry, and states 4, 47 and 48 share difficultyMenu. Any unlisted state, including
     * 0, returns null.
     */
    public ObjectList GetMenuArray() {
        ObjectList varList = null;
        switch (state) {
            case 1:
                varList = mainMenu;
                break;
            case 2:
                varList = optionsMenu;
                break;
            case 4:
                varList = difficultyMenu;
                break;
            case 6:
                varList = multiplayerMenu;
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
                varList = webSiteMenu;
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
                varList = challengeMenu;
                break;
            case 47:
                varList = difficultyMenu;
                break;
            // State 48 reuses the difficulty labels, but GetMenuImage pairs them with the dice
            // images.
            case 48:
                varList = difficultyMenu;
                break;
            case 49:
                varList = pauseMenu;
                break;
            case 50:
                varList = charSelectMenu;
                break;
			case 51:
				varList = soundMenu;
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
        // Matches GetMenuArray case for case, except that state 48 gives diceMenuImages. A state
        // added to one switch needs the same case in the other, with lists of equal length.
        ObjectList varImage = null;
        switch (state) {
            case 1:
                varImage = mainMenuImages;
                break;
            case 2:
                varImage = optionsMenuImages;
                break;
            case 4:
                varImage = difficultyMenuImages;
                break;
            case 6:
                varImage = multiplayerMenuImages;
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
                varImage = webSiteMenuImages;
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
                varImage = challengeMenuImages;
                break;
            case 47:
                varImage = difficultyMenuImages;
                break;
            case 48:
                varImage = diceMenuImages;
                break;
            case 49:
                varImage = pauseMenuImages;
                break;
            case 50:
                varImage = charSelectMenuImages;
                break;
			case 51:
				varImage = soundMenuImages;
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

        // Zero until initGame runs computeScale, and unchanged after that.
        return screenSize;
    }

	// MIDlet concrete methods
	
	/** 
	 * Called when the MIDlet is made active, e.g. to continue play after
	 * a phone call. 
	 */
	public void startApp() {
		// Three paths. With nothing saved and no pause, this is a first start: build the loading
		// canvas, then set up. A pause before any state was saved also sets up again. Otherwise
		// the saved game screen is resumed.
		if ((savedState == 0) && !paused) {
			// First time startup
			//show loading screen
			mainCanvas = new GameMenu();

			// The canvas is started and switched to full screen before prepareDisplay, and made
			// current before the slow loading below, so the loading screen is visible while
			// initGame works.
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
			// A pause before any state was saved leaves nothing to resume, so setup runs again.
			// paused is left true here.
			initGame();
		} else {
			// Restored from pause, restore the game if possible
			if (gameScreen != null) {
				// The screen is marked shown, made current again, and its loop resumed, in that
				// order. With no game screen nothing happens.
				gameScreen.markShown();
				Display.getDisplay(this).setCurrent(gameScreen);
				gameScreen.resumeLoop();
			}
		}
	}
	/**
	 * Empties the language-dependent menu pairs, then rebuilds every menu from the current
	 * strings. mainMenu, soundMenu, themeMenu and the Bluetooth pair are not cleared here, but
	 * loadMenus clears and refills them too.
	 */
	public void ResetLang() {
		optionsMenu.clear();
		optionsMenuImages.clear();
		multiplayerMenu.clear();
		multiplayerMenuImages.clear();
		playerMenu.clear();
		playerMenuImages.clear();
		gameSettingsMenu.clear();
		gameSettingsImages.clear();
		languageMenu.clear();
		languageImages.clear();
		webSiteMenu.clear();
		webSiteMenuImages.clear();
		defaultMenu.clear();
		defaultMenuImages.clear();
		challengeMenu.clear();
		challengeMenuImages.clear();
		difficultyMenu.clear();
		difficultyMenuImages.clear();
		diceMenuImages.clear();
		pauseMenu.clear();
		pauseMenuImages.clear();
		charSelectMenu.clear();
		charSelectMenuImages.clear();
		startLangMenu.clear();
		startLangImages.clear();
		startSoundMenu.clear();
		startSoundImages.clear();
		// Collects the dropped images before loadMenus loads them again.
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
            // Set first, so a repeated call while paused skips the whole body and keeps the state
            // saved by the first call.
            paused = true;

		//make sure to stop playing any sounds before pausing the game, to ensure there 
		//are no handles left over that can prevent the sound being played by another 
		//applications
		if (soundEnabled) {
				// All three players are stopped so none keeps the audio device while the MIDlet is
				// inactive.
				beepSound.stopPlayback();
				activateSound.stopPlayback();
				activateSoundAlt.stopPlayback();
            }

		// For states 48, 47 and 22 the state is saved only when both screens exist. The menu
		// canvas is suspended and resumeLoop is called on the game screen before the pause menu
		// below.
		if ((state == 48) || (state == 47) || (state == 22)) {
			// Save the state only if both screens exist
			if ((gameScreen == null) || (mainCanvas == null)) {
				// Returning here keeps paused true and savedState unchanged, and the pause menu is
				// not shown.
				return;
			}
			savedState = state;
			mainCanvas.suspend();
			gameScreen.resumeLoop();
		} else if ((pauseMode == 56) || (pauseMode == 54)) {
				// Link modes 54 and 56 save the state and report the link down, except in states
				// 39 and 44. Both link branches return before the pause menu.
				if ((state != 39) && (state != 44)) {
					savedState = state;
					mainCanvas.pauseLink();
					gameScreen.handleLinkDown();
				}
				return;
			} else if (pauseMode == 55) {
				// Mode 55 reports a broken link instead, and skips only state 44.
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
				// Usual case with both screens built: save the state, pause the menu canvas, then
				// fall through to the pause menu.
				savedState = state;
				mainCanvas.pause();
				gameScreen.resumeLoop();
			} else {
				
				// Ensure game is created before canvas is created
				if (mainCanvas == null) {
					// A missing screen is created so that showPauseMenu below has a game screen. A
					// new menu canvas is started and suspended at once. savedState is not set on
					// this path.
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
		// Reached only from the 48/47/22 branch when both screens exist, from the both-screens
		// branch and from the branch that creates missing screens.
		gameScreen.showPauseMenu();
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
			// Asks the menu canvas to stop, then polls up to 5 times at 100 ms, so shutdown waits
			// at most about half a second before disposing it anyway.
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
			// Each shared object is released and its field nulled. The null checks let a second
			// call skip whatever is already gone, such as a mainCanvas that initGame disposed.
			gameScreen.cleanup();
			gameScreen = null;
		}
		if (strings != null) {
			strings.release();
			strings = null;
		}
		if (settings != null) {
			// Saved before close so the last changes reach storage.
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
		if (board != null) {
			board.release();
			board = null;
		}		
		if (bluetoothAvailable) {
			// If Bluetooth is supported, restore the discoverable mode
			// Bluetooth may be supported, but not present, handle
			// the fault on the attempted restore and don't crash
			try {
				LocalDevice device = LocalDevice.getLocalDevice();
				// Writes back the mode read in the constructor.
				device.setDiscoverable(savedDiscoverable);
			} catch (BluetoothStateException ex)	{
				// Ignore and don't report, already being shutdown
			}
		}
	}
	

	/**
	 * Static exit path. It destroys with unconditional true, swallows any exception from that, and
	 * then calls notifyDestroyed so the platform ends the MIDlet. With no instance constructed it
	 * does nothing.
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
	
	/**
	 * Empty hook. Calling it has no effect.
	 */
	public static void logScreenDisplayed(Display display) {
	}

	/**
	 * Empty hook. Calling it has no effect.
	 */
	public static void logScreenClosed() {
	}
	/**
	 * platformRequest returns true when the MIDlet must exit before the request can be served. In
	 * that case, and on any exception, an error alert with string 37 shows for four seconds.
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
	 * Same pattern as GoInterWeb, with a different address.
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
	 * Same pattern as GoInterWeb, with a different address.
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
	/**
	 * Empty. Calling it has no effect.
	 */
	public void DisplayScreenbyState(){
	}

	/**
	 * Rebuilds themes with twelve built-in entries, ids 0 to 11 in list order. Each pairs two of
	 * red, blue, green and yellow, and each pair appears in both orders. Scale 1 passes 16 and 8
	 * to setup. Scale 3 and every other scale pass 20 and 10, so in each switch the case 3 and
	 * default branches are identical.
	 */
	private void loadThemes(int scale) {
		GameModel theme0;
		GameModel theme1;
		GameModel theme2;
		GameModel theme3;
		GameModel theme4;
		GameModel theme5;
		GameModel theme6;
		GameModel theme7;
		GameModel theme8;
		GameModel theme9;
		GameModel theme10;
		GameModel theme11;
		// Load the default list of internal themes
		theme0 = new GameModel();
		theme1 = new GameModel();
		theme2 = new GameModel();
		theme3 = new GameModel();
		theme4 = new GameModel();
		theme5 = new GameModel();
		theme6 = new GameModel();
		theme7 = new GameModel();
		theme8 = new GameModel();
		theme9 = new GameModel();
		theme10 = new GameModel();
		theme11 = new GameModel();
		// Cleared first so a repeat call does not add the themes twice.
		themes.clear();
		// Add theme 0
		switch(scale) {
			case 1:
				theme0.setup(0, "Red Vs Blue", "User One", "U1RB", "/norrador/themes/",
						16, 8,
						GameModel.getRedColour(scale), GameModel.getBlueColour(scale));
				break;
			case 3:
				theme0.setup(0, "Red Vs Blue", "User One", "U1RB", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), GameModel.getBlueColour(scale));
				break;
			default:
				theme0.setup(0, "Red Vs Blue", "User One", "U1RB", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), GameModel.getBlueColour(scale));
				break;
		} 
		// Every theme gets a black background and two added colours.
		theme0.setBackground(new Color(0, 0, 0), 0);
		theme0.addColour(new Color(0, 255, 255), 0);
		theme0.addColour(new Color(255, 0, 0), 0);
		themes.add(theme0);

		// Add theme 1, theme 0 with reversed colours
		switch(scale) {
			case 1:
				theme1.setup(1, "Blue Vs Red", "User One", "U1BR", "/norrador/themes/",
						16, 8,
						GameModel.getBlueColour(scale), GameModel.getRedColour(scale));
				break;
			case 3:
				theme1.setup(1, "Blue Vs Red", "User One", "U1BR", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), GameModel.getRedColour(scale));
				break;
			default:
				theme1.setup(1, "Blue Vs Red", "User One", "U1BR", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), GameModel.getRedColour(scale));
				break;
		}
		// Theme 1 reuses theme 0's background and added colours. Only the setup colours are
		// swapped.
		theme1.setBackground(new Color(0, 0, 0), 0);
		theme1.addColour(new Color(0, 255, 255), 0);
		theme1.addColour(new Color(255, 0, 0), 0);
		themes.add(theme1);

			// Add theme 2
		switch(scale) {
			case 1:
				theme2.setup(2, "Green Vs Yellow", "User One", "U1GY", "/norrador/themes/",
						16, 8,
						0, GameModel.getYellowColour(scale));
				break;
			case 3:
				theme2.setup(2, "Green Vs Yellow", "User One", "U1GY", "/norrador/themes/",
						20, 10,
						0, GameModel.getYellowColour(scale));
				break;
			default:
				theme2.setup(2, "Green Vs Yellow", "User One", "U1GY", "/norrador/themes/",
						20, 10,
						0, GameModel.getYellowColour(scale));
				break;
		}
		theme2.setBackground(new Color(0, 0, 0), 0);
		theme2.addColour(new Color(0, 255, 0), 0);
		theme2.addColour(new Color(255, 255, 0), 0);
		// Theme 3 below repeats these added colours, with the setup colours reversed.
		themes.add(theme2);

		// Add theme 3
		switch(scale) {
			case 1:
				theme3.setup(3, "Yellow Vs Green", "User One", "U1YG", "/norrador/themes/",
						16, 8,
						GameModel.getYellowColour(scale), 0);
				break;
			case 3:
				theme3.setup(3, "Yellow Vs Green", "User One", "U1YG", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), 0);
				break;
			default:
				theme3.setup(3, "Yellow Vs Green", "User One", "U1YG", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), 0);
				break;
		}
		theme3.setBackground(new Color(0, 0, 0), 0);
		theme3.addColour(new Color(0, 255, 0), 0);
		theme3.addColour(new Color(255, 255, 0), 0);
		themes.add(theme3);

		// Add theme 4
		switch(scale) {
			case 1:
				theme4.setup(4, "Green Vs Red", "User One", "U1GR", "/norrador/themes/",
						16, 8,
						0, GameModel.getRedColour(scale));
				break;
			case 3:
				theme4.setup(4, "Green Vs Red", "User One", "U1GR", "/norrador/themes/",
						20, 10,
						0, GameModel.getRedColour(scale));
				break;
			default:
				theme4.setup(4, "Green Vs Red", "User One", "U1GR", "/norrador/themes/",
						20, 10,
						0, GameModel.getRedColour(scale));
				break;
		}
		theme4.setBackground(new Color(0, 0, 0), 0);
		theme4.addColour(new Color(0, 255, 0), 0);
		theme4.addColour(new Color(255, 0, 0), 0);
		// Themes 4 and 5 share the same added colours in the same order.
		themes.add(theme4);

			// Add theme 5
		switch(scale) {
			case 1:
				theme5.setup(5, "Red Vs Green", "User One", "U1RG", "/norrador/themes/",
						16, 8,
						GameModel.getRedColour(scale), 0);
				break;
			case 3:
				theme5.setup(5, "Red Vs Green", "User One", "U1RG", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), 0);
				break;
			default:
				theme5.setup(5, "Red Vs Green", "User One", "U1RG", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), 0);
				break;
		}
		theme5.setBackground(new Color(0, 0, 0), 0);
		theme5.addColour(new Color(0, 255, 0), 0);
		theme5.addColour(new Color(255, 0, 0), 0);
		themes.add(theme5);
		// Add theme 6
		switch(scale) {
			case 1:
				theme6.setup(6, "Red Vs Yellow", "User One", "U1RY", "/norrador/themes/",
						16, 8,
						GameModel.getRedColour(scale), GameModel.getYellowColour(scale));
				break;
			case 3:
				theme6.setup(6, "Red Vs Yellow", "User One", "U1RY", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), GameModel.getYellowColour(scale));
				break;
			default:
				theme6.setup(6, "Red Vs Yellow", "User One", "U1RY", "/norrador/themes/",
						20, 10,
						GameModel.getRedColour(scale), GameModel.getYellowColour(scale));
				break;
		}
		theme6.setBackground(new Color(0, 0, 0), 0);
		theme6.addColour(new Color(255, 255, 0), 0);
		theme6.addColour(new Color(255, 0, 0), 0);
		// Themes 6 and 7 share these added colours. Only the setup order differs.
		themes.add(theme6);

		// Add theme 7
		switch(scale) {
			case 1:
				theme7.setup(7, "Yellow Vs Red", "User One", "U1YR", "/norrador/themes/",
						16, 8,
						GameModel.getYellowColour(scale), GameModel.getRedColour(scale));
				break;
			case 3:
				theme7.setup(7, "Yellow Vs Red", "User One", "U1YR", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), GameModel.getRedColour(scale));
				break;
			default:
				theme7.setup(7, "Yellow Vs Red", "User One", "U1YR", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), GameModel.getRedColour(scale));
				break;
		}
		theme7.setBackground(new Color(0, 0, 0), 0);
		theme7.addColour(new Color(255, 255, 0), 0);
		theme7.addColour(new Color(255, 0, 0), 0);
		themes.add(theme7);

		// Add theme 8
		switch(scale) {
			case 1:
				theme8.setup(8, "Green Vs Blue", "User One", "U1GB", "/norrador/themes/",
						16, 8,
						0, GameModel.getBlueColour(scale));
				break;
			case 3:
				theme8.setup(8, "Green Vs Blue", "User One", "U1GB", "/norrador/themes/",
						20, 10,
						0, GameModel.getBlueColour(scale));
				break;
			default:
				theme8.setup(8, "Green Vs Blue", "User One", "U1GB", "/norrador/themes/",
						20, 10,
						0, GameModel.getBlueColour(scale));
				break;
		}
		theme8.setBackground(new Color(0, 0, 0), 0);
		theme8.addColour(new Color(0, 255, 0), 0);
		theme8.addColour(new Color(0, 0, 255), 0);
		// Themes 8 and 9 use the same two added colours.
		themes.add(theme8);

		// Add theme 9
		switch(scale) {
			case 1:
				theme9.setup(9, "Blue Vs Green", "User One", "U1BG", "/norrador/themes/",
						16, 8,
						GameModel.getBlueColour(scale), 0);
				break;
			case 3:
				theme9.setup(9, "Blue Vs Green", "User One", "U1BG", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), 0);
				break;
			default:
				theme9.setup(9, "Blue Vs Green", "User One", "U1BG", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), 0);
				break;
		}
		theme9.setBackground(new Color(0, 0, 0), 0);
		theme9.addColour(new Color(0, 255, 0), 0);
		theme9.addColour(new Color(0, 0, 255), 0);
		themes.add(theme9);

		// Add theme 10
		switch(scale) {
			case 1:
				theme10.setup(10, "Yellow Vs Blue", "User One", "U1YB", "/norrador/themes/",
						16, 8,
						GameModel.getYellowColour(scale), GameModel.getBlueColour(scale));
				break;
			case 3:
				theme10.setup(10, "Yellow Vs Blue", "User One", "U1YB", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), GameModel.getBlueColour(scale));
				break;
			default:
				theme10.setup(10, "Yellow Vs Blue", "User One", "U1YB", "/norrador/themes/",
						20, 10,
						GameModel.getYellowColour(scale), GameModel.getBlueColour(scale));
				break;
		}
		theme10.setBackground(new Color(0, 0, 0), 0);
		theme10.addColour(new Color(255, 255, 0), 0);
		theme10.addColour(new Color(0, 0, 255), 0);
		themes.add(theme10);

		// Add theme 11
		switch(scale) {
			case 1:
				theme11.setup(11, "Blue Vs Yellow", "User One", "U1BY", "/norrador/themes/",
						16, 8,
						GameModel.getBlueColour(scale), GameModel.getYellowColour(scale));
				break;
			case 3:
				theme11.setup(11, "Blue Vs Yellow", "User One", "U1BY", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), GameModel.getYellowColour(scale));
				break;
			default:
				theme11.setup(11, "Blue Vs Yellow", "User One", "U1BY", "/norrador/themes/",
						20, 10,
						GameModel.getBlueColour(scale), GameModel.getYellowColour(scale));
				break;
		}
		theme11.setBackground(new Color(0, 0, 0), 0);
		theme11.addColour(new Color(255, 255, 0), 0);
		theme11.addColour(new Color(0, 0, 255), 0);
		// The list ends with theme 11. themeMenu takes the same order, so a theme's menu index
		// matches its index here.
		themes.add(theme11);

	}

	/** Compute the game screen size.
	 * 
	 * @return The screen size option for the current device
	 */
	private int computeScale() {
		// Chooses scale 1, 2 or 3 by screen band and centres the layout. For example, a 240x320
		// screen is neither at most 176x208 nor below 220x260, but is below 360x350, so scale is
		// 2, offsetY = (320-260)/2 = 30 and offsetX = (240-220)/2 = 10.
		int scale = 3;
		// Reset on every call so a new scale never keeps an old centring value.
		offsetX = 0;
		offsetY = 0;
		// Any dimension at or below 176x208 gives scale 1 with no centring.
		if ((screenHeight <= 208) || (screenWidth <= 176)) {
			scale = 1;
			mainCanvas.setSmallScreen(true);
		} else if ((screenHeight < 260) || (screenWidth < 220)) {
			// Between 176x208 and 220x260 the scale stays 1, centred on 176x208. For example a
			// 200x240 screen gets offsetX (200-176)/2 = 12 and offsetY (240-208)/2 = 16.
			scale = 1;
			if (screenHeight > 208) {
				offsetY = (screenHeight - 208) / 2;
			}
			if (screenWidth > 176) {
				offsetX = (screenWidth - 176) / 2;
			}
			mainCanvas.setSmallScreen(true);
		} else if ((screenHeight < 350) || (screenWidth < 360)) {
			// This band leaves setSmallScreen as it was.
			scale = 2;
			if (screenHeight > 260) {
				offsetY = (screenHeight - 260) / 2;
			}
			if (screenWidth > 220) {
				offsetX = (screenWidth - 220) / 2;
			}
		} else {
			// Screens of at least 360x350 get scale 3. For example 480x640 gives offsetX
			// (480-360)/2 = 60 and offsetY (640-350)/2 = 145.
			scale = 3;
			if (screenHeight > 350) {
				offsetY = (screenHeight - 350) / 2;
			}
			if (screenWidth > 360) {
				offsetX = (screenWidth - 360) / 2;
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
		// Also records the canvas size in screenWidth and screenHeight, which computeScale reads
		// next, so this must be called first.
		boolean ok = true;
		// The screen must be at least 176 pixels wide and 208 pixels high
		screenWidth  = mainCanvas.getWidth();
		screenHeight = mainCanvas.getHeight();
		// Minimum size is 176x208. A 176x208 screen passes and lands in computeScale's smallest
		// band.
		if (screenHeight < 208) {
			ok = false;
		}
		if (screenWidth < 176) {
			ok = false;
		}
		// Check for color capability required
		if (!Display.getDisplay(this).isColor()) {
			// A monochrome display fails even when it is large enough.
			ok = false;
		}
		return ok;
	}
	
	private void loadMenus() {
		// Builds every label and image pair from the current strings. Each image group loads
		// inside one try, so a missing image stops the rest of its group, and that image list ends
		// shorter than its label list.
		Localizer l = strings;
	 	mainMenu.clear();
    	// Seven labels here, matched in order by the seven images below.
    	mainMenu.add(l.getString(1));
		mainMenu.add(l.getString(3));
		mainMenu.add(l.getString(4));
		mainMenu.add(l.getString(5));
		mainMenu.add(l.getString(69));
		mainMenu.add(l.getString(68));
		mainMenu.add(l.getString(116));
    	mainMenuImages.clear();
    	try {
			mainMenuImages.add(Image.createImage("/norrador/res/intericon3.png"));
			mainMenuImages.add(Image.createImage("/norrador/res/intericon4.png"));
			mainMenuImages.add(Image.createImage("/norrador/res/intericonsettings.png"));
			mainMenuImages.add(Image.createImage("/norrador/res/gamesettings.png"));
			mainMenuImages.add(Image.createImage("/norrador/res/help.png"));
			mainMenuImages.add(Image.createImage("/norrador/res/about.png"));
			mainMenuImages.add(Image.createImage("/norrador/res/back.png"));
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
    	
    	// Options Menu
        optionsMenu.clear();
       	optionsMenuImages.clear();
       	// The trailing index comments give the position that a label shares with its image.
       	optionsMenu.add(l.getString(1));         // 0
       	optionsMenu.add(l.getString(8));     	   // 1
       	
		try {
	       	optionsMenuImages.add(Image.createImage("/norrador/res/slice.png"));         // 0
	       	optionsMenuImages.add(Image.createImage("/norrador/res/back.png"));          // 1
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

	    // Difficulty Menu
        difficultyMenuImages.clear();
        difficultyMenu.clear();
        // Filled in the same block at the same four positions, so state 48 shows the difficulty
        // labels with dice images.
        diceMenuImages.clear();
        difficultyMenu.add(l.getString(15));         // 0
        difficultyMenu.add(l.getString(16));         // 1
        difficultyMenu.add(l.getString(17));        // 2
        difficultyMenu.add(l.getString(8));     	// 3
        
		try {
			difficultyMenuImages.add(Image.createImage("/norrador/res/slice.png"));          // 0
			difficultyMenuImages.add(Image.createImage("/norrador/res/slice.png"));          // 1
			difficultyMenuImages.add(Image.createImage("/norrador/res/slice.png"));          // 2
			difficultyMenuImages.add(Image.createImage("/norrador/res/back.png"));              // 3
			diceMenuImages.add(Image.createImage("/norrador/res/ndice.png"));             // 0
			diceMenuImages.add(Image.createImage("/norrador/res/ndice.png"));             // 1
			diceMenuImages.add(Image.createImage("/norrador/res/ndice.png"));             // 2
			diceMenuImages.add(Image.createImage("/norrador/res/back.png"));              // 3
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

    	
        // Multi-player Menu
        multiplayerMenu.clear();
       	multiplayerMenuImages.clear();
       	// Three entries, each paired with the image at the same index below.
       	multiplayerMenu.add(l.getString(2));   // 0
       	multiplayerMenu.add(l.getString(29));   // 1
       	multiplayerMenu.add(l.getString(8));    		// 2
       	
		try {
	       	multiplayerMenuImages.add(Image.createImage("/norrador/res/intericon4.png"));         // 0
	       	multiplayerMenuImages.add(Image.createImage("/norrador/res/btw.png"));      // 1
	       	multiplayerMenuImages.add(Image.createImage("/norrador/res/back.png"));          // 2
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
                
        // Player Menu
        playerMenu.clear();
       	playerMenuImages.clear();
        // Five entries. The image list below keeps the same order, indexes 0 to 4.
        playerMenu.add(l.getString(20));            // 0	
       	playerMenu.add(l.getString(21));            // 1
		playerMenu.add(l.getString(93));            // 2
    	playerMenu.add(l.getString(22));               // 3
        playerMenu.add(l.getString(8));                 // 4
        
		try {
	       	playerMenuImages.add(Image.createImage("/norrador/res/playeredit.png"));         // 0
	       	playerMenuImages.add(Image.createImage("/norrador/res/intericon3.png"));         // 1	
			playerMenuImages.add(Image.createImage("/norrador/res/rxicon.png"));         // 2
				playerMenuImages.add(Image.createImage("/norrador/res/playerupload.png"));         // 3
	       	playerMenuImages.add(Image.createImage("/norrador/res/back.png"));          // 4
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
                
        // Settings Menu
        gameSettingsMenu.clear();
       	gameSettingsImages.clear();     
        // Four entries, with the back label from string 8 last, as in most menus.
        gameSettingsMenu.add(l.getString(24));      // 0
        gameSettingsMenu.add(l.getString(25));        // 1
        gameSettingsMenu.add(l.getString(26));        // 2
    	gameSettingsMenu.add(l.getString(8));                  // 3
    	
		try {
	       	gameSettingsImages.add(Image.createImage("/norrador/res/gamesettings.png"));     // 0
	       	gameSettingsImages.add(Image.createImage("/norrador/res/flguk.png"));            // 1
	       	gameSettingsImages.add(Image.createImage("/norrador/res/notes.png"));            // 2
	       	gameSettingsImages.add(Image.createImage("/norrador/res/back.png"));             // 3
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

        // Language Menu
        languageMenu.clear();
       	languageImages.clear();
        languageMenu.add(l.getString(85));         // 0
        languageMenu.add(l.getString(87));          // 1
        languageMenu.add(l.getString(86));          // 2
        languageMenu.add(l.getString(8));            // 3
		try {
			languageImages.add(Image.createImage("/norrador/res/flguk.png"));        // 0
			languageImages.add(Image.createImage("/norrador/res/flggerm.png"));      // 1
			languageImages.add(Image.createImage("/norrador/res/flgfran.png"));      // 2
			languageImages.add(Image.createImage("/norrador/res/back.png"));      // 3
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

		// Start Language Menu
		startLangMenu.clear();
		startLangImages.clear();
		// The same as the language menu, except that the last entry uses string 116, the same as
		// the main menu's last entry.
		startLangMenu.add(l.getString(85));         // 0
		startLangMenu.add(l.getString(87));          // 1
		startLangMenu.add(l.getString(86));          // 2
		startLangMenu.add(l.getString(116));            // 3
		try {
			startLangImages.add(Image.createImage("/norrador/res/flguk.png"));        // 0
			startLangImages.add(Image.createImage("/norrador/res/flggerm.png"));      // 1
			startLangImages.add(Image.createImage("/norrador/res/flgfran.png"));      // 2
			startLangImages.add(Image.createImage("/norrador/res/back.png"));      // 3
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println(ex.toString());
		}

		// Web Site Menu
        webSiteMenu.clear();
       	webSiteMenuImages.clear();
        // Three entries, with the back image at index 2.
        webSiteMenu.add(l.getString(103));           // 0
        webSiteMenu.add(l.getString(105));          // 1
        webSiteMenu.add(l.getString(8));      	   // 2
        
        try {
	       webSiteMenuImages.add(Image.createImage("/norrador/res/slice.png"));         // 0
	       webSiteMenuImages.add(Image.createImage("/norrador/res/rxicon.png"));          // 1
	       webSiteMenuImages.add(Image.createImage("/norrador/res/back.png"));             // 2
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
   
       
        // Default Menu used by multiple menus
        defaultMenu.clear();
       	defaultMenuImages.clear();
    	// A single back entry. Every state that maps to defaultMenu shows only this.
    	defaultMenu.add(l.getString(8));	   // 0
		try {
	       	defaultMenuImages.add(Image.createImage("/norrador/res/back.png"));          // 0
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
       
        // Challenge Menu
        challengeMenu.clear();
       	challengeMenuImages.clear();
    	challengeMenu.add(l.getString(50));   // 0
    	challengeMenu.add(l.getString(9));	   // 1
		try {
	       	challengeMenuImages.add(Image.createImage("/norrador/res/slice.png"));   		  // 0
	       	challengeMenuImages.add(Image.createImage("/norrador/res/back.png"));          // 1
		} catch (IOException ex) {
			// For the challenge, pause, sound and start sound groups, a load failure also shows an
			// error alert with Alert.FOREVER, so it stays until the user dismisses it.
			Alert error = new Alert("Error", ex.toString(), null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(error);
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
             
        // Pause Menu
        pauseMenu.clear();
       	pauseMenuImages.clear();
       	pauseMenu.add(l.getString(113));        // 0
    	pauseMenu.add(l.getString(8));        // 1

		try {
	       	pauseMenuImages.add(Image.createImage("/norrador/res/slice.png"));          // 0
	       	pauseMenuImages.add(Image.createImage("/norrador/res/back.png"));              // 1
		} catch (IOException ex) {
			Alert error = new Alert("Error", ex.toString(), null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(error);
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

		// Sound Menu
		soundMenu.clear();
		soundMenuImages.clear();
		// The sound and start sound menus share their first two labels and images. Only the last
		// label differs.
		soundMenu.add(l.getString(39));        // 0
		soundMenu.add(l.getString(40));        // 1
		soundMenu.add(l.getString(8));        // 2

		try {
			soundMenuImages.add(Image.createImage("/norrador/res/notes.png"));          // 0
			soundMenuImages.add(Image.createImage("/norrador/res/nonotes.png"));              // 1
			soundMenuImages.add(Image.createImage("/norrador/res/back.png"));
		} catch (IOException ex) {
			Alert error = new Alert("Error", ex.toString(), null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(error);
			ex.printStackTrace();
            System.out.println(ex.toString());
        }

		// Start Sound Menu
		startSoundMenu.clear();
		startSoundImages.clear();
		startSoundMenu.add(l.getString(39));        // 0
		startSoundMenu.add(l.getString(40));        // 1
		startSoundMenu.add(l.getString(116));        // 2

		try {
			startSoundImages.add(Image.createImage("/norrador/res/notes.png"));          // 0
			startSoundImages.add(Image.createImage("/norrador/res/nonotes.png"));              // 1
			startSoundImages.add(Image.createImage("/norrador/res/back.png"));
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
        themeMenu.clear();
       	themeMenuImages.clear();
       	DataRecordList list = themes;
    	// One entry per theme in list order, with the back entry appended last. The icon depends
    	// on screenSize, so computeScale must run before this.
    	for (int i = 0; i < list.getSize(); i++) {
      		GameModel theme = (GameModel) list.get(i);
       		themeMenuImages.add(theme.getIcon(this.GetScreenSize()));
       		themeMenu.add(theme.getName());
       		System.gc();
    	}
    	themeMenu.add(l.getString(8));
 		try {
	       	themeMenuImages.add(Image.createImage("/norrador/res/back.png")); 
		} catch (IOException ex) {
			ex.printStackTrace();
            System.out.println(ex.toString());
        }
	}

	public void clearStartLang() {
		// Clearing the old lists before swapping in new ones means any code still holding the old
		// objects sees them empty too.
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
	/**
	 * Rebuilds only the Bluetooth pair: two labels from strings and the back entry, each paired
	 * with the image at the same index.
	 */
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
        // The two character labels are fixed text, not localized. Only the back entry comes from
        // strings.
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

		// Returns early without settings or mainCanvas. It also calls gameScreen, so initGame
		// creates gameScreen first.
		if ((settings == null) || (mainCanvas == null)) {
					return;
		    }
			
			try {
				// One sheet holds four 208x178 frames stacked vertically: y 0 and 178 for one
				// character, 356 and 534 for the other. The sheet therefore needs at least 534 +
				// 178 = 712 rows.
				Image characterImage = Image.createImage("/norrador/res/WinLoose.png");
				if (settings.isSliceCharacter()) {
					board.setOffenseWinImage(Image.createImage(characterImage, 0, 0, 208, 178, Sprite.TRANS_NONE));
					board.setDefenseWinImage(Image.createImage(characterImage, 0, 178, 208, 178, Sprite.TRANS_NONE));
				Image icon = Image.createImage("/norrador/res/intericon.png");
				gameScreen.setIcon(icon);
				}
				else {
					board.setOffenseWinImage(Image.createImage(characterImage, 0, 356, 208, 178, Sprite.TRANS_NONE));
					board.setDefenseWinImage(Image.createImage(characterImage, 0, 534, 208, 178, Sprite.TRANS_NONE));
					Image icon = Image.createImage("/norrador/res/INTERICONNDICE.PNG");
					gameScreen.setIcon(icon);
				}

			}
			catch (IOException ex) {
				// On a load failure the images after the failing call are not set.
				ex.printStackTrace();
			}
		}

	/** Setup the main game. */
	private void initGame() {
		// Check whether the settings have already been stored
		if (Settings.exists()) {
			// Load the stored settings
			settings.load();

			// Volume is set before sound is enabled, so the players created by setSoundEnabled
			// start at the stored level.
			setSoundVolume(settings.getSoundVolume());
			setSoundEnabled(settings.isSoundEnabled());
			settings.save();

			// The language must be set here, before loadMenus below reads any label.
			strings.setLanguage(settings.getLanguage());

			System.gc();  // free everything we can 

			// A screen that is too small or monochrome gets an alert for four seconds, then the
			// canvas is disposed and quitApp ends the MIDlet.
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
				// select is given the old theme and the stored id, and its result replaces
				// currentTheme. Images load at the computed scale before prepare.
				currentTheme = themes.select(currentTheme, settings.getThemeId());
				currentTheme.loadImages(screenSize);


				currentTheme.prepare();

				// Reload the current character images
				currentTheme.loadCharacterImages(board);

				// Load the main menu data
				loadMenus();
				// gameScreen may already exist from pauseApp, so it is created only when missing.
				if (gameScreen == null) {
					gameScreen = new BluetoothMenuCanvas();
				}

				

				gameScreen.setFullScreenMode(true);
                // Character images go to gameScreen, so this call must come after the screen
                // exists.
                LoadCharacter();
				// Start the main game loop
				gameScreen.start(); 

                // Only this stored-settings path shows the start sound menu and calls
                // mainCanvas.start after releaseSplash.
                gameScreen.showStartSoundMenu(true);


                mainCanvas.prepareDisplay(); 

				// Show the canvas
				Display.getDisplay(this).setCurrent(gameScreen);

				//paint current menu
				mainCanvas.paintMenu();
				
				// The splash is released only after the game screen is current and the menu is
				// painted.
				mainCanvas.releaseSplash();
				mainCanvas.start();
                
			}
		} else {

			// First time loading, create settings for the game
			settings.setLanguage(0);
			// Set language based on the device locale
			Localizer strings = this.strings;
            // Locale codes starting with fr give language 2 and de give 1. Anything else,
            // including a missing property, keeps 0.
            int language = 0;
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

			// The defaults, volume 50 and sound on, are stored first and then applied through the
			// same setters as the stored path.
			setSoundVolume(settings.getSoundVolume()); //go get sound value
			setSoundEnabled(settings.isSoundEnabled()); //go get sound value

			settings.setGameMode(gameMode);

			// First time through, get the device name and use it as the
			// initial player name.
			String playerName = "Slice";
			// Falls back to the fixed name when the local device is unavailable or has no friendly
			// name. Exceptions are printed and ignored.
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
			// Spaces and dots become underscores, so "My Phone 2.0" becomes "My_Phone_2_0".
			playerName = playerName.replace('.', '_');
			settings.setPlayerName(playerName);

            // The device name gets the same cleaned value as the player name.
            settings.setDeviceName(playerName);

			settings.setFirstRun(true);

			// The first run sets state 15 before the screen check. The stored path leaves state as
			// it was.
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
				currentTheme.loadCharacterImages(board);

				// Load the main menu data
				loadMenus();
				if (gameScreen == null) {
					gameScreen = new BluetoothMenuCanvas();
				}

				

				gameScreen.setFullScreenMode(true);
				// Marks the first start on the game screen. Unlike the stored path, this path
				// neither shows the start sound menu nor restarts mainCanvas.
				gameScreen.setFirstStart(true);
                LoadCharacter();                      
				// Start the main game loop
				gameScreen.start();

                mainCanvas.prepareDisplay(); 
				// Show the canvas
				Display.getDisplay(this).setCurrent(gameScreen);
				mainCanvas.paintMenu();
				

				// Releases the splash last, once the game screen is current and the menu is
				// painted.
				mainCanvas.releaseSplash();	
			}
		}
	}
}

/*
 * Runs the app's menus and Bluetooth lobby on a full-screen game canvas whose own thread polls key
 * states about every 250 ms. UP and DOWN move a highlight through a list taken from
 * InterPhace.instance, and FIRE is dispatched on the numeric state to a show method, which sets
 * the next state, mirrors it into InterPhace.instance and reloads the list through loadMenu().
 * paintMenu() draws the logo and then either a state-specific layout or the scrolling list. For
 * network play the canvas either advertises an L2CAP service or scans for one, lists the players
 * it found, and passes an L2capSyncTask link to the game canvas. Callbacks such as onChallenge(),
 * onDisconnect() and the handleLink methods bring the state back. While the game canvas holds the
 * display this loop stays suspended until resumeLoop() is called.
 */
package norrador;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that runs the menus and the Bluetooth lobby on its own thread. Each screen is
 * a numeric state kept both here and in InterPhace.instance. Screens that hand the display to
 * another Displayable, or set this canvas current again (MicroEmulator then hides it too), call
 * markShown() first, so that the hideNotify() that follows does not pause the app.
 */
public final class BluetoothMenuCanvas extends GameCanvas
  implements Runnable
{
  /**
   * Theme whose colorAt(0) is the text colour and colorAt(1) the highlight bar colour in every
   * layout. It is fetched lazily from getCurrentTheme() and replaced when a theme is picked in
   * state 19.
   */
  private GameModel model;
  /**
   * Created in the constructor and started by start(). cleanup() sets it to null.
   */
  private Thread thread;
  /**
   * Target frame period in milliseconds. It is also the amount taken off searchTimeoutMs on each
   * frame in automatic mode.
   */
  private int frameDelay = 250;
  /**
   * Local copy of the screen number, read by the FIRE dispatch and by paintMenu(). The pause check
   * in run() reads the copy in InterPhace.instance instead, because the form screens 15, 21, 31
   * and 58 are set only there.
   */
  private int state = 0;
  private Image logoImage = null;
  private Image flashImage = null;
  private Image btwImage = null;
  /**
   * The loop in run() ends when running is false. threadAlive turns false once run() leaves its
   * loop. suspended makes the loop block in wait() at the top of its next frame.
   */
  private boolean running = true;
  private boolean threadAlive = true;
  private boolean suspended = false;
  private Localizer strings;
  private GameMenu menu;
  private Alert alert = null;
  private ChoiceScreen choiceScreen;
  private SettingsForm soundForm;
  private PortInfoForm helpForm = null;
  /**
   * Set only by showLanguageMenu() and showStartSoundMenu(), after their loadMenu(). Every
   * resetFlags() call clears it again.
   */
  private boolean startUp = false;
  /**
   * Toggled by render() and repaintNow(). States 34 and 37 draw their image only while it is true.
   */
  private boolean blinkPhase = false;
  /**
   * Width in pixels of the progress bar fill, from 0 to 100. progressMax is the total passed to
   * startProgress(), and progressTicks counts the updateProgress() calls.
   */
  private int progressPixels = 0;
  private long progressMax = 0L;
  private long progressTicks = 0L;
  /**
   * In automatic mode, run() counts searchTimeoutMs down by frameDelay on each frame while
   * timedOut is false. 60000 ms at 250 ms a frame is 240 frames. At zero it calls
   * onSearchTimeout(). Setting timedOut to true holds the countdown.
   */
  private boolean autoMode = false;
  private long searchTimeoutMs = 60000L;
  private boolean timedOut = false;
  /**
   * Scan figures drawn on the state 37 screen. They are changed through the synchronized setters
   * below.
   */
  private int devicesFound = 0;
  private int playersFound = 0;
  private String foundDeviceName = "";
  /**
   * Built once in showBluetoothMenu() and passed to every BluetoothScanner.
   */
  private UUID serviceUuid;
  private LocalDevice localDevice;
  private BluetoothScanner deviceSearch = null;
  private L2capListener advertiser = null;
  /**
   * Parallel lists. Entry i of playerRecords becomes menu row i in populatePlayerList(), and
   * onSelectDevice() connects to that same index.
   */
  private ObjectList playerDevices;
  private ObjectList playerRecords;
  /**
   * startSearch() starts a scan only in phase 0. It sets phase 1, and startAdvertising() sets
   * phase 2. The FIRE handlers put it back to 0 so that a new scan can start.
   */
  private int searchPhase = 0;
  /**
   * The single active link. acceptConnection() replaces it, and clearConnections() or a disconnect
   * callback clears it.
   */
  private L2capSyncTask connection = null;
  /**
   * Set through setPoller(). FIRE in states 34 and 59 stops it, releases it and sets it to null.
   */
  private ResultPoller poller;
  /**
   * The hex string after "localhost:" must stay identical to the UUID built in
   * showBluetoothMenu(), or the scanner and the advertised service will not match.
   * startAdvertising() appends "name=" plus the game mode and the player name to this URL.
   */
  private String serviceUrl = 
    "btl2cap://localhost:" + "19710306197401012004071110549EAF" + ";ReceiveMTU=512;TransmitMTU=512;authenticate=false;" + 
    "authorize=false;" + 
    "encrypt=false;";
  /**
   * Full URL passed to L2capListener: serviceUrl plus "name=", the game mode and the player name.
   */
  private String serviceName = "";
  /**
   * True once startAdvertising() has run, and set false again when startSearch() starts a scan.
   * onBack() and resumeSearch() use it to choose between the waiting screen and the player list.
   */
  private boolean advertising = false;
  private String deviceName = "";
  private Image iconImage = null;
  /**
   * Heading and second line drawn by paintWaiting(), paintChallenge() and the state 40 and 46
   * layouts.
   */
  private String titleText = "";
  private String subtitleText = "";
  private Settings settings = null;
  /**
   * True from onChallenge() until a choice is made in state 45 or closeChallenge() runs. While it
   * is true, paintMenu() draws only the challenge screen, whatever the state.
   */
  private boolean challenged = false;
  /**
   * hideNotify() reads this flag and then clears it. One markShown() therefore covers exactly one
   * hide.
   */
  private boolean shown = true;

  /**
   * Parallel lists of row labels and row icons, taken from InterPhace.instance or built by
   * populatePlayerList(). menuIndex is the absolute index of the selected row.
   */
  private ObjectList menuItems = null;
  private ObjectList menuImages = null;
  private String menuTitle = null;
  private Font menuFont;
  private int menuIndex = -1;

  /**
   * selectedRow is the highlight position inside the visible window. Rows firstRow up to, but not
   * including, lastRow are drawn. visibleRows is the number of rows that fit. keyRepeat is the
   * number of frames for which keys are ignored after one was handled.
   */
  private int selectedRow = 0;
  private int visibleRows = 0;
  private int firstRow = 0;
  private int lastRow = 0;
  private int keyRepeat = 0;

  public BluetoothMenuCanvas() {
    // false is GameCanvas's suppressKeyEvents argument, so keyPressed events are still delivered
    // along with getKeyStates().
    super(false);

    setFullScreenMode(true);

    // The thread is only created here. start() runs it, and it can be started only once.
    this.thread = new Thread(this);
    // If a load fails, the error is printed, and that image and any after it in this block stay
    // null.
    try
    {
      this.logoImage = Image.createImage("/norrador/res/logomobile.png");
      this.btwImage = Image.createImage("/norrador/res/btw.png");
      this.iconImage = Image.createImage("/norrador/res/intericon.png");
    } catch (IOException ioe) {
      ioe.printStackTrace();
      System.out.println(ioe.toString()); } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final synchronized void setSubtitle(String text) {
    this.subtitleText = text;
  }

  /**
   * Flips blinkPhase before painting, so repeated calls alternate the flashing image of states 34
   * and 37.
   */
  public final void render(Graphics dest)
  {
    if (this.blinkPhase)
      this.blinkPhase = false;
    else {
      this.blinkPhase = true;
    }

    paintMenu(dest);
    flushGraphics();
  }

  /**
   * Synchronized on this canvas, the same monitor the loop in run() waits on.
   */
  public final synchronized void incrementDevicesFound()
  {
    this.devicesFound += 1;
  }

  public final synchronized void incrementPlayersFound() {
    this.playersFound += 1;
  }

  public final synchronized void setFoundDeviceName(String name)
  {
    this.foundDeviceName = name;
  }

  /**
   * Only sets the flag. The loop blocks at the top of its next frame, not at once.
   */
  private synchronized void suspendLoop()
  {
    this.suspended = true;
  }

  /**
   * notify() wakes a thread waiting on this monitor. That can be the loop in run(), either in its
   * suspended wait() or in its frame wait.
   */
  public final synchronized void resumeLoop()
  {
    this.suspended = false;
    notify();
  }

  public final synchronized boolean isSuspended()
  {
    return this.suspended;
  }

  public final void setIcon(Image icon)
  {
    this.iconImage = icon;
  }

  public final synchronized void markShown()
  {
    this.shown = true;
  }

  /**
   * run() caches the result in menuFont, so this falls back to the default font only until the
   * loop has started.
   */
  private Font getMenuFont()
  {
    if (this.menuFont != null)
    {
      return this.menuFont;
    }

    return Font.getDefaultFont();
  }

  /**
   * The font height plus 2 px, but never less than 20. A 14 px font gives 20 and a 22 px font
   * gives 24.
   */
  private int getLineHeight() {
    int lineHeight = this.getMenuFont().getHeight() + 2;
    if (lineHeight < 20)
    {
      lineHeight = 20;
    }
    return lineHeight;
  }

  /**
   * The while body always sets thread to null, so it runs once. A suspended loop is woken first so
   * that it can see running set to false, leave run(), and call InterPhace.quitApp() there.
   */
  public final void cleanup() {
    while (this.thread != null) {
      if (this.suspended)
      {
        resumeLoop();
      }
      if (this.threadAlive)
      {
        this.running = false;
        this.thread = null;
      }
      else
      {
        this.thread = null;
      }
    }
    if (this.strings != null)
    {
      this.strings = null;
    }
    if (this.menuItems != null)
    {
      this.menuItems = null;
    }
    if (this.menuImages != null)
    {
      this.menuImages = null;
    }
    if (this.menu != null)
    {
      // dispose() is called on the game canvas before the reference is dropped. The other fields
      // are only set to null.
      this.menu.dispose();
      this.menu = null;
    }
    if (this.logoImage != null)
    {
      this.logoImage = null;
    }
    if (this.model != null)
    {
      this.model = null;
    }
    if (this.alert != null)
    {
      this.alert = null;
    }
  }

  public final void run() {
    // Graphics of the GameCanvas off-screen buffer. flushGraphics() copies it to the screen after
    // each paint.
    Graphics dest = getGraphics();

    this.menuFont = getMenuFont();

    while (this.running) {
      // Held only for the visibility check and the suspend wait, so that setters on other threads
      // are not blocked while keys are handled and the frame is painted.
      synchronized (this) {
        try {
          int m = InterPhace.instance.getState();
          boolean visible = true;
          // pause when the form owning the current state has left the screen
          switch (m) {
          case 15:
          case 58:
            // Pauses the app when the form that owns the current InterPhace state is no longer on
            // screen. Other states count as visible.
            visible = this.choiceScreen.isShown();
            break;
          case 21:
            visible = this.soundForm.isShown();
            break;
          case 31:
            visible = this.helpForm.isShown();
            break;
          default:
            break;
          }
          if (!visible)
          {
            InterPhace.instance.pauseApp();
            InterPhace.instance.notifyPaused();
          }
          // wait() releases the monitor until resumeLoop() calls notify(). Any exception here,
          // including an interrupt, is swallowed and the frame goes on.
          if (this.suspended)
          {
            wait();
          }
        }
        catch (Exception e)
        {
        }
      }
      // Checked again because running may have been cleared while the loop was suspended.
      if (this.running)
      {
        // Start time of the frame, used for the frame deadline below.
        long nextTick = System.currentTimeMillis();
        try {
          int keys = getKeyStates();

          // After a handled key keyRepeat is 1, so the next frame only counts it down and the
          // frame after that reads keys again. At 250 ms a frame, a held key acts at most every
          // 500 ms.
          if (this.keyRepeat > 0) {
            this.keyRepeat -= 1;
          }
          else {
            this.keyRepeat = 0;

            // State 16 is a non-scrolling info screen.
            if ((keys & UP_PRESSED) != 0) {
              if (this.state != 16)
              {
                // Moving above firstRow scrolls the window up by one and leaves the highlight on
                // the top row. Example: firstRow 2, lastRow 6, menuIndex 2; UP gives menuIndex 1,
                // firstRow 1 and lastRow 5, with selectedRow still 0.
                if (this.menuIndex > 0) {
                  this.menuIndex -= 1;
                  if (this.menuIndex < this.firstRow) {
                    this.lastRow -= 1;
                    this.firstRow -= 1;
                  } else {
                    this.selectedRow -= 1;
                  }
                }
                this.keyRepeat = 1;
              }
            }
            else if ((keys & DOWN_PRESSED) != 0)
            {
              if (this.state != 16)
              {
                // Reaching lastRow scrolls the window down instead of moving the highlight.
                // Example: 7 items, 4 visible rows, menuIndex 3 and selectedRow 3; DOWN gives
                // menuIndex 4, firstRow 1 and lastRow 5, with selectedRow still 3.
                if (this.menuIndex < this.menuItems.getSize() - 1)
                {
                  this.menuIndex += 1;
                  if (this.menuIndex >= this.lastRow) {
                    this.lastRow += 1;
                    this.firstRow += 1;
                  } else {
                    this.selectedRow += 1;
                  }
                }
                this.keyRepeat = 1;
              }
            }
            else if ((keys & FIRE_PRESSED) != 0)
            {
              // Each state reads menuIndex against the list InterPhace.instance supplied for that
              // screen.
              switch (this.state) {
              case 1:
                switch (this.menuIndex) {
                case 0:
                  showCpuGameMenu();
                  break;
                case 1:
                  showMultiplayerMenu();
                  break;
                case 2:
                  showPlayerMenu(false);
                  break;
                case 3:
                  showGameSettings();
                  break;
                case 4:
                  showHelp();
                  break;
                case 5:
                  showCredits();
                  break;
                case 6:
                  // Leaving the loop makes run() call InterPhace.quitApp() once it exits.
                  this.running = false;
                  break;
                default:
                  this.running = false;
                }
                break;
              case 2:
                switch (this.menuIndex) {
                case 0:
                  showCpuGameMenu();
                  break;
                case 1:
                  showMainMenu();
                  break;
                default:
                  showMainMenu();
                }
                break;
              case 4:
                // InterPhace gets state 22 for the running game. The back entries replace it
                // through showMultiplayerMenu().
                InterPhace.instance.setState(22);

                switch (this.menuIndex) {
                case 0:
                  // markShown() covers the hide caused by handing the display to the game canvas.
                  // The game loop starts, and this loop then suspends until resumeLoop().
                  markShown();
                  this.menu.startHotSeatGame(this, 2);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
                  this.menu.startLoop();
                  suspendLoop();
                  break;
                case 1:
                  markShown();
                  this.menu.startHotSeatGame(this, 3);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
                  this.menu.startLoop();
                  suspendLoop();
                  break;
                case 2:
                  markShown();
                  this.menu.startHotSeatGame(this, 4);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
                  this.menu.startLoop();
                  suspendLoop();
                  break;
                case 3:
                  showMultiplayerMenu();
                  break;
                default:
                  showMultiplayerMenu();
                }
                break;
              case 6:
                onMultiplayerSelect();
                break;
              case 14:
                switch (this.menuIndex) {
                case 0:
                  showPlayerForm();
                  break;
                case 1:
                  showPlayerStatus();
                  break;
                case 2:
                  showEmailForm();
                  break;
                case 3:
                  // resetFlags() runs while state is still 14, so it keeps flashImage. The next
                  // show method called from state 34 clears it again.
                  resetFlags();
                  this.state = 34;
                  InterPhace.instance.setState(34);
                  // Taken from the current icons before loadMenu() replaces menuImages.
                  this.flashImage = ((Image)this.menuImages.get(2));
                  loadMenu(this.strings.getString(25));
                  InterPhace.instance.getSettings().drawPanel(this, dest);
                  break;
                case 4:
                  showMainMenu();
                  break;
                default:
                  showMainMenu();
                }
                break;
              case 16:
                showPlayerMenu(false);
                break;
              case 18:
                switch (this.menuIndex) {
                case 0:
                  showThemeMenu();
                  break;
                case 1:
                  // Opens the language menu in state 20 directly, as showLanguageMenu(false)
                  // would, without its lazy loads.
                  resetFlags();
                  this.state = 20;
                  InterPhace.instance.setState(20);
                  loadMenu(this.strings.getString(25));
                  break;
                case 2:
                  markShown();
                  // State 21 is set only in InterPhace, so the local state stays 18. While the
                  // sound form is shown, run() checks soundForm.isShown() to decide whether to
                  // pause.
                  InterPhace.instance.setState(21);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.soundForm);
                  break;
                case 3:
                  showMainMenu();
                  break;
                default:
                  showMainMenu();
                }
                break;
              case 19:
                // The last row is back. Any other row selects the theme with that index.
                if (this.menuIndex == this.menuItems.getSize() - 1)
                {
                  showGameSettings();
                }
                else
                {
                  Settings settings = InterPhace.instance.getSettings();
                  GameModel currentTheme = InterPhace.instance.getCurrentTheme();
                  DataRecordList listThemes = InterPhace.instance.getThemes();
                  settings.setSelection(this.menuIndex);
                  // The old theme's player is reset before copyRecord() loads the chosen record.
                  // The settings are saved, and model is replaced so that the next paint uses the
                  // new colours.
                  currentTheme.resetPlayer();
                  currentTheme = listThemes.copyRecord(currentTheme, this.menuIndex);
                  currentTheme.finishLoad();
                  settings.save();
                  this.model = currentTheme;
                  showGameSettings();
                }
                break;
              case 20:
              case 52:
              {
                boolean leave = false;
                // Items 0 to 2 choose a language. Any later index leaves the screen, and quits the
                // app when startUp was set by showLanguageMenu(true) or showStartSoundMenu(true).
                switch (this.menuIndex) {
                case 0:
                case 1:
                case 2:
                  // Row index 0, 1 or 2 is passed straight to setLanguage() as the language
                  // number.
                  this.strings.setLanguage(this.menuIndex);
                  this.strings.save();
                  InterPhace.instance.ResetLang();
                  break;
                default:
                  leave = true;
                }
                if (leave)
                {
                  if (this.startUp)
                  {
                    InterPhace.quitApp();
                    break;
                  }
                  showGameSettings();
                  break;
                }
                // At start-up, a language change goes on to the player form (state 15)
                // instead of the game settings.
                if (this.startUp)
                {
                  showPlayerMenu(true);
                  this.choiceScreen.setActive(false);
                  this.choiceScreen.refresh();
                  markShown();
                  InterPhace.instance.setState(15);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.choiceScreen);
                  break;
                }
                showGameSettings();
                break;
              }
              case 26:
                if (this.connection != null)
                {
                  // Cancels any link in progress, then rebuilds and shows the player list.
                  this.connection.cancel();
                }
                populatePlayerList();
                showPlayerList();
                break;
              case 34:
              case 59:
                // A running poller is stopped before it is released. The field is then set to null
                // so that a later state 34 screen starts without one.
                if (this.poller != null)
                {
                  if (this.poller.isRunning()) {
                    this.poller.stop();
                  }

                  this.poller.release();

                  this.poller = null;
                }

                showPlayerMenu(false);
                break;
              case 35:
                switch (this.menuIndex) {
                case 0:
                  InterPhace.instance.GoInterWeb();
                  break;
                case 1:
                  InterPhace.instance.GoRumbleXWeb();
                  break;
                default:
                  showMainMenu();
                }
                break;
              case 36:
                if (this.menuIndex == 0)
                {
                  markShown();
                  waitForChallenges();
                  // markShown() covered the display change in waitForChallenges(). Clearing the flag
                  // here makes the next hideNotify() pause the app again.
                  this.shown = false;
                }
                else if (this.menuIndex == 1)
                {
                  startSearch();
                }
                else {
                  // Rows other than 0 and 1 set pause mode 57 and go back to the multiplayer menu.
                  InterPhace.instance.setPauseMode(57);
                  showMultiplayerMenu();
                }
                break;
              case 37:
                if (this.deviceSearch != null)
                {
                  this.deviceSearch.cancelAll();
                  this.deviceSearch.stopScanning();
                }
                // Reset so that a later startSearch() call starts a new scan.
                this.searchPhase = 0;
                // In automatic mode the scan ends by connecting to the row under the highlight.
                // Otherwise onBack() falls through to its default for state 37 and reopens the
                // Bluetooth menu.
                if (this.autoMode)
                  onSelectDevice();
                else
                  onBack();
                break;
              case 39:
                // Reset so that a later startSearch() call (which only acts in phase 0) starts a
                // new scan.
                this.searchPhase = 0;

                // From state 39, onBack() also takes its default branch and reopens the Bluetooth
                // menu.
                if (this.autoMode)
                {
                  onSelectDevice();
                }
                else
                {
                  onBack();
                }
                break;
              case 40:
              case 42:
              case 44:
              case 46:
                onBack();
                break;
              case 41:
                onSelectDevice();
                break;
              case 45:
                if (this.menuIndex == 0)
                {
                  // Both answers clear challenged, so paintMenu() stops drawing the challenge
                  // screen. Accepting sets timedOut to hold the automatic countdown and starts the
                  // transfer on the link; declining cancels the link. Other rows do nothing.
                  this.challenged = false;
                  this.timedOut = true;
                  this.connection.beginTransfer();
                }
                else if (this.menuIndex == 1)
                {
                  this.challenged = false;
                  this.timedOut = false;
                  this.connection.cancel();
                }
                break;
              case 47:
                // CPU games pass 3, 2 or 1 as the third argument for rows 0 to 2. The display
                // hand-over follows the same order as for hot-seat games.
                InterPhace.instance.setState(47);

                switch (this.menuIndex) {
                case 0:
                  markShown();
                  this.menu.startCpuGame(this, 1, 3);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
                  this.menu.startLoop();
                  suspendLoop();
                  break;
                case 1:
                  markShown();
                  this.menu.startCpuGame(this, 1, 2);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
                  this.menu.startLoop();
                  suspendLoop();
                  break;
                case 2:
                  markShown();
                  this.menu.startCpuGame(this, 1, 1);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
                  this.menu.startLoop();
                  suspendLoop();
                  break;
                case 3:
                  showMainMenu();
                  break;
                default:
                  showMainMenu();
                }
                break;
              case 48:
                // Host games pass the pairs (1,3), (2,2) and (3,1) for rows 0 to 2. The back rows
                // return to showHostMenu().
                InterPhace.instance.setState(48);

                switch (this.menuIndex) {
                case 0:
                  markShown();
                  this.menu.startHostGame(this, 1, 3);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
                  this.menu.startLoop();
                  suspendLoop();
                  break;
                case 1:
                  markShown();
                  this.menu.startHostGame(this, 2, 2);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
                  this.menu.startLoop();
                  suspendLoop();
                  break;
                case 2:
                  markShown();
                  this.menu.startHostGame(this, 3, 1);
                  Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
                  this.menu.startLoop();
                  suspendLoop();
                  break;
                case 3:
                  showHostMenu();
                  break;
                default:
                  showHostMenu();
                }
                break;
              case 49:
                switch (this.menuIndex) {
                case 0:
                  // Resume: a game started from states 47, 48 or 22 that is still alive in the
                  // game canvas is resumed. Any other saved state, or the menu of 47 with no game
                  // running, is simply rebuilt by restoreScreen().
                  if (((InterPhace.instance.getSavedState() != 48) && 
                    (InterPhace.instance.getSavedState() != 47) && 
                    (InterPhace.instance.getSavedState() != 22)) || !this.menu.isRunning())
                  {
                    restoreScreen(InterPhace.instance.getSavedState());
                    break;
                  }
                  markShown();
                  suspendLoop();
                  InterPhace.instance.setState(InterPhace.instance.getSavedState());
                  Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
                  this.menu.resume();
                  break;
                case 1:
                  // Row 1 abandons the paused game: the menu that started it is rebuilt, the game
                  // is aborted and this loop resumes. For any other saved state, restoreScreen()
                  // rebuilds that screen.
                  if (InterPhace.instance.getSavedState() == 48)
                    showHostMenu();
                  else if (InterPhace.instance.getSavedState() == 47)
                    showCpuGameMenu();
                  else if (InterPhace.instance.getSavedState() == 22)
                    showHotSeatMenu();
                  else {
                    restoreScreen(InterPhace.instance.getSavedState());
                  }
                  this.menu.abortGame();
                  resumeLoop();
                  break;
                default:
                  break;
                }
                // Runs after either row, including rows that do nothing.
                InterPhace.instance.clearPaused(false);
                break;
              case 50:
                // Rows 0 and 1 store the character choice as true or false, save it and reload the
                // character. Every row then returns to the player menu.
                if (this.settings == null)
                  this.settings = InterPhace.instance.getSettings();
                switch (this.menuIndex) {
                case 0:
                  this.settings.setSliceCharacter(true);
                  this.settings.save();
                  InterPhace.instance.LoadCharacter();
                  break;
                case 1:
                  this.settings.setSliceCharacter(false);
                  this.settings.save();
                  InterPhace.instance.LoadCharacter();
                  break;
                default:
                  break;
                }
                showPlayerMenu(false);
                break;
              case 51:
              case 53:
                switch (this.menuIndex) {
                // Row 0 turns sound on and row 1 turns it off. Any later row stops this loop and
                // quits the app.
                case 0:
                  InterPhace.instance.setSoundEnabled(true);
                  showMainMenu();
                  break;
                case 1:
                  InterPhace.instance.setSoundEnabled(false);
                  showMainMenu();
                  break;
                default:
                  this.running = false;
                  InterPhace.quitApp();
                }
                showMainMenu();
                break;
              default:
                break;
              }

              // Set after every FIRE, including states that ignore the press, so one press is
              // acted on once.
              this.keyRepeat = 1;
            }

          }

          // Painted on every frame, whether or not a key was handled.
          paintMenu(dest);
          flushGraphics();

          // Deadline of this frame, which is its start time plus frameDelay.
          long elapsed = nextTick + this.frameDelay;

          if ((this.autoMode) && (!this.timedOut))
          {
            // The countdown runs only in automatic mode and only while timedOut is false.
            this.searchTimeoutMs -= this.frameDelay;

            if (this.searchTimeoutMs <= 0L)
              onSearchTimeout();
          }
          synchronized (this)
          {
            // Waits out the rest of the frame and at least 1 ms, because wait(0) would block until
            // notified. A notify() from resumeLoop() or another caller ends the frame early.
            wait(Math.max(1L, elapsed - System.currentTimeMillis()));
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      System.gc();
    }

    // Cleared before quitting so that cleanup() knows the loop has finished.
    this.threadAlive = false;

    InterPhace.quitApp();
  }

  public final void start()
  {
    this.running = true;
    this.thread.start();
  }

  public final void showMainMenu()
  {
    // Same pattern as the other menu screens: clear flags, set the state here and in InterPhace,
    // load strings and theme if missing, then rebuild the list with a localized title.
    resetFlags();

    this.state = 1;
    InterPhace.instance.setState(1);

    if (this.strings == null)
      this.strings = InterPhace.instance.getStrings();
    if (this.model == null) {
      this.model = InterPhace.instance.getCurrentTheme();
    }

    loadMenu(this.strings.getString(10));
  }

  public final void showHostMenu()
  {
    resetFlags();

    this.state = 2;
    InterPhace.instance.setState(2);

    if (this.strings == null)
      this.strings = InterPhace.instance.getStrings();
    if (this.model == null)
      this.model = InterPhace.instance.getCurrentTheme();
    if (this.menu == null) {
      this.menu = InterPhace.instance.getMainCanvas();
    }

    loadMenu(this.strings.getString(11));
  }

  /**
   * State 47 uses the same title string as state 2. FIRE in 47 starts CPU games.
   */
  public final void showCpuGameMenu()
  {
    resetFlags();

    this.state = 47;
    InterPhace.instance.setState(47);

    if (this.strings == null)
      this.strings = InterPhace.instance.getStrings();
    if (this.model == null)
      this.model = InterPhace.instance.getCurrentTheme();
    if (this.menu == null) {
      this.menu = InterPhace.instance.getMainCanvas();
    }

    loadMenu(this.strings.getString(11));
  }

  private void showMultiplayerMenu()
  {
    resetFlags();

    this.state = 6;
    InterPhace.instance.setState(6);

    if (this.strings == null)
      this.strings = InterPhace.instance.getStrings();
    if (this.model == null)
      this.model = InterPhace.instance.getCurrentTheme();
    if (this.menu == null) {
      this.menu = InterPhace.instance.getMainCanvas();
    }

    loadMenu(this.strings.getString(3));
  }

  private void showBluetoothMenu() {
    resetFlags();

    // Leaving the lobby turns automatic mode off. The countdown only runs in automatic mode, and
    // onSearchTimeout() sets it back to 60000 ms.
    this.autoMode = false;
    this.searchTimeoutMs = 0L;
    this.timedOut = false;
    this.state = 36;
    InterPhace.instance.setState(36);

    // Drops any link, scan or advertiser left from an earlier lobby session.
    clearConnections();

    if (this.strings == null) {
      this.strings = InterPhace.instance.getStrings();
    }
    // Called before loadMenu(), which reads the item list from GetMenuArray().
    InterPhace.instance.SetBTMenu(this.strings);
    if (this.model == null) {
      this.model = InterPhace.instance.getCurrentTheme();
    }
    if (this.menu == null) {
      this.menu = InterPhace.instance.getMainCanvas();
    }
    loadMenu(this.strings.getString(29));

    if (this.serviceUuid == null)
      this.serviceUuid = new UUID("19710306197401012004071110549EAF", false);
  }

  private void startSearch()
  {
    // The counters are cleared on every call. The rest of the method acts only when searchPhase is
    // 0, so a second call during a scan changes nothing else.
    InterPhace.instance.setPauseMode(55);

    resetFlags();

    this.devicesFound = 0;
    this.playersFound = 0;
    this.foundDeviceName = "";

    if (this.searchPhase == 0)
    {
      clearConnections();

      this.advertising = false;

      // The lists are reused when they exist, so earlier results are gone before the new scan
      // reports.
      if (this.playerDevices == null)
        this.playerDevices = new ObjectList(1);
      else {
        this.playerDevices.clear();
      }
      if (this.playerRecords == null)
        this.playerRecords = new ObjectList(1);
      else {
        this.playerRecords.clear();
      }
      if (this.localDevice == null) {
        try {
          this.localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException ex) {
          if (this.alert != null) {
            this.alert = null;
          }
        }
      }

      this.devicesFound = 0;
      this.playersFound = 0;
      this.foundDeviceName = "";
      this.deviceSearch = new BluetoothScanner(this, this.localDevice, this.serviceUuid);

      // The phase and state are set before startScanning(), so the status screen of state 37 is
      // active while the scan reports.
      this.searchPhase = 1;
      this.state = 37;
      InterPhace.instance.setState(37);
      this.deviceSearch.startScanning();
      loadMenu(this.strings.getString(29));
    }
  }

  private void onSearchTimeout()
  {
    InterPhace.instance.setPauseMode(56);
    // timedOut guards against handling the same timeout twice. It stays true after this, which
    // holds the countdown in run() until showPlayerList(), populatePlayerList() or
    // refreshAfterConnect() clears it.
    if (!this.timedOut)
    {
      this.timedOut = true;

      // Only the first timeout in manual mode shows a 2.5 s warning, after markShown() covers the
      // hide it causes. Automatic mode is then switched on, so later timeouts skip the alert.
      if (!this.autoMode) {
        if (this.alert != null) {
          this.alert = null;
        }
        markShown();
        this.alert = new Alert("", 
          this.strings.getString(110), 
          null, AlertType.WARNING);
        this.alert.setTimeout(2500);
        Display.getDisplay(InterPhace.instance).setCurrent(this.alert);
      }
      this.autoMode = true;
      this.searchTimeoutMs = 60000L;
      // Phase 0 is needed because startSearch() ignores calls in any other phase.
      this.searchPhase = 0;
      startSearch();
    }
  }

  private void waitForChallenges()
  {
    resetFlags();
    InterPhace.instance.setPauseMode(54);

    this.state = 39;
    InterPhace.instance.setState(39);

    if (this.strings == null) {
      this.strings = InterPhace.instance.getStrings();
    }
    this.titleText = this.strings.getString(63);
    this.subtitleText = "";
    loadMenu(this.strings.getString(63));

    // shown is set before startAdvertising() and cleared after it, so the next hideNotify() after
    // this method returns pauses the app again.
    markShown();
    startAdvertising();
    if (this.shown)
      this.shown = false; 
  }

  public final synchronized void resumeSearch()
  {
    // When no service is advertised, or in automatic mode, the player list is rebuilt and shown. A
    // manual host instead gets its waiting screen back in state 39, and its listener is not
    // restarted.
    if (!this.advertising)
    {
      populatePlayerList();

      showPlayerList();
    }
    else if (this.autoMode)
    {
      populatePlayerList();

      showPlayerList();
    }
    else {
      resetFlags();
      InterPhace.instance.setPauseMode(54);

      this.state = 39;
      InterPhace.instance.setState(39);

      if (this.strings == null) {
        this.strings = InterPhace.instance.getStrings();
      }
      this.titleText = this.strings.getString(63);
      this.subtitleText = "";
      loadMenu(this.strings.getString(63));
    }
  }

  public final void showHotSeatMenu()
  {
    resetFlags();

    this.state = 4;
    InterPhace.instance.setState(4);

    if (this.strings == null) {
      this.strings = InterPhace.instance.getStrings();
    }
    if (this.model == null) {
      this.model = InterPhace.instance.getCurrentTheme();
    }
    if (this.menu == null) {
      this.menu = InterPhace.instance.getMainCanvas();
    }

    loadMenu(this.strings.getString(2));
  }

  public final void showPlayerMenu(boolean focus)
  {
    resetFlags();

    this.state = 14;
    InterPhace.instance.setState(14);

    if (this.model == null) {
      this.model = InterPhace.instance.getCurrentTheme();
    }
    if (this.menu == null) {
      this.menu = InterPhace.instance.getMainCanvas();
    }
    // Built once. focus is used only on that first build, and strings must already be loaded
    // because this method does not fetch them.
    if (this.choiceScreen == null) {
      this.choiceScreen = new ChoiceScreen(InterPhace.instance.getSettings(), this, 
        this.strings.getString(20), null, focus, false);
    }
    loadMenu(this.strings.getString(19));
  }

  public final void showGameSettings()
  {
    resetFlags();

    this.state = 18;
    InterPhace.instance.setState(18);

    // The sound form is built once. strings must already be loaded here, as in showPlayerMenu().
    if (this.soundForm == null) {
      this.soundForm = new SettingsForm(this, 
        this.strings.getString(42));
    }
    loadMenu(this.strings.getString(5));
  }

  private void showThemeMenu()
  {
    resetFlags();

    this.state = 19;
    InterPhace.instance.setState(19);

    loadMenu(this.strings.getString(41));
  }

  /**
   * startUp selects state 52 instead of 20. startUp is set after loadMenu() because
   * resetFlags() clears it.
   */
  public final void showLanguageMenu(boolean startUp)
  {
    resetFlags();

    if (this.strings == null) {
      this.strings = InterPhace.instance.getStrings();
    }
    if (this.model == null) {
      this.model = InterPhace.instance.getCurrentTheme();
    }

    if (!startUp)
    {
      this.state = 20;
      InterPhace.instance.setState(20);
    }
    else
    {
      this.state = 52;
      InterPhace.instance.setState(52);
    }

    loadMenu(this.strings.getString(25));
    this.startUp = startUp;
  }

  /**
   * The first start opens the start language menu; its startUp path then opens the player
   * form.
   */
  public final void setFirstStart(boolean first)
  {
    if (first)
    {
      showLanguageMenu(true);
    }
  }

  public final void showStartSoundMenu(boolean startUp)
  {
    resetFlags();

    if (this.strings == null) {
      this.strings = InterPhace.instance.getStrings();
    }
    if (this.model == null) {
      this.model = InterPhace.instance.getCurrentTheme();
    }

    this.state = 53;
    InterPhace.instance.setState(53);

    loadMenu(this.strings.getString(42));

    // Stored after loadMenu() for the same reason as in showLanguageMenu().
    this.startUp = startUp;
  }

  private void showPlayerStatus()
  {
    resetFlags();

    // State 16 is the statistics screen. UP and DOWN are ignored there, and FIRE returns to the
    // player menu.
    this.state = 16;
    InterPhace.instance.setState(16);

    loadMenu(this.strings.getString(21));
  }

  public final void showPauseMenu() {
    resetFlags();

    // On FIRE, state 49 uses the state saved in InterPhace to decide whether to resume a game or
    // rebuild a screen.
    this.state = 49;
    InterPhace.instance.setState(49);

    loadMenu(this.strings.getString(112));
    markShown();
    Display.getDisplay(InterPhace.instance).setCurrent(this);
  }

  public final void acceptConnection(L2capListener listener, L2CAPConnection conn)
  {
    // Any previous link is stopped and replaced, so only one link object is held.
    if (this.connection != null)
    {
      this.connection.stop();
      this.connection = null;
    }

    // The new task is built from the listener and the accepted connection, then started at once.
    this.connection = new L2capSyncTask(this, listener, conn);
    this.connection.start();
  }

  public final void onConnectionClosed() {
    if (this.connection != null)
    {
      // A task that has not exited is aborted before it is dropped. The lobby then goes back to
      // scanning in automatic mode or to waiting for challenges, and only after that is the game
      // canvas told the link closed.
      if (!this.connection.isExited()) {
        this.connection.abort();
      }
      this.connection = null;
    }

    if (this.menu != null) {
      if (this.autoMode)
        startSearch();
      else {
        waitForChallenges();
      }
      this.menu.connectionClosed();
    }
  }

  public final void onDisconnect()
  {
    if (this.connection != null)
    {
      if (!this.connection.isExited()) {
        this.connection.abort();
      }
      this.connection = null;
    }

    if (this.menu != null) {
      // The list is rebuilt from the stored records before the game ends, so the player list is
      // ready when this canvas is shown.
      populatePlayerList();

      this.menu.endGame();
      // Not set current over itself: MicroEmulator would hide it once more, and when the link
      // could not be opened that hide comes before the error alert's, which then pauses the app.
      if (!isShown()) {
        markShown();
        Display.getDisplay(InterPhace.instance).setCurrent(this);
      }
    }
  }

  public final void showTransfer() {
    // State 32 is painted by paintWaiting() with title string 82. FIRE there goes to onBack(),
    // which clears the connections.
    this.state = 32;
    InterPhace.instance.setState(32);

    this.titleText = this.strings.getString(82);
    this.subtitleText = "";
    loadMenu("");
  }

  public final void showChallengeDeclined()
  {
    this.titleText = this.strings.getString(62);
    this.subtitleText = this.strings.getString(108);

    // State 42 is drawn by paintWaiting(). FIRE returns to the player list through onBack().
    this.state = 42;
    InterPhace.instance.setState(42);

    loadMenu("");
  }

  public final synchronized void startProgress(long time)
  {
    resetFlags();

    // time is the total that updateProgress() measures against. The bar starts empty.
    this.state = 46;
    InterPhace.instance.setState(46);

    loadMenu(this.strings.getString(65));

    this.progressPixels = 0;
    this.progressTicks = 0L;
    this.progressMax = time;
  }

  public final synchronized void updateProgress()
  {
    // updateProgress() is called once per 512-byte packet of the progressMax bytes, and numTicks
    // is the number of 1% steps of progressMax.
    long numTicks = this.progressMax / 100L;
    this.progressTicks += 1L;
    // This is the percentage sent, one pixel a percent of the 100 px bar. For example, with
    // progressMax = 10240, numTicks is 102, and after 10 ticks the fill is 512*10/102 = 50. The
    // last packet is shorter, so the count may pass 100 there: the fill stops at the frame.
    // progressMax must be at least 100 so that numTicks is not zero.
    this.progressPixels = (int)Math.min(100L, 512L * this.progressTicks / numTicks);
  }

  public final synchronized void tick()
  {
  }

  public final void showConnectFailed() {
    resetFlags();

    // State 44 is drawn by paintWaiting() and keeps the current subtitle. The loop is resumed in
    // case a game start suspended it, so the error screen is painted and reads keys.
    this.state = 44;
    InterPhace.instance.setState(44);

    this.titleText = this.strings.getString(80);

    loadMenu("");

    if (isSuspended())
      resumeLoop();
  }

  /**
   * The game canvas gets this game's link before the game starts on it, not after: its loop would
   * otherwise find the last game's link, which has ended, and hand the display back.
   */
  public final void startNetworkGame(boolean client)
  {
    this.menu.setConnection(this.connection);
    this.menu.startNetworkGame(this, 2, 2, client);
    this.connection.setHandler(this.menu);
  }

  public final void showError()
  {
    // The game canvas is reset and given the display, and this loop is suspended until
    // resumeLoop().
    this.menu.reset();
    markShown();
    Display.getDisplay(InterPhace.instance).setCurrent(this.menu);
    this.menu.startLoop();
    suspendLoop();
  }

  public final void waitAndReturn()
  {
    // The link must be non-null. The link is stopped, the game asked to stop and the link aborted
    // if still running. The loop then polls every 50 ms and returns only when neither reports
    // running.
    this.connection.stop();

    if (this.menu.isRunning()) {
      this.menu.requestStop();
    }

    if (this.connection.isRunning()) {
      this.connection.abort();
    }
    while ((this.connection.isRunning()) || (this.menu.isRunning()))
      try {
        Thread.sleep(50L);
      }
      catch (Exception e)
      {
      }
    // Cleared only after both threads have finished, so neither uses a released link.
    clearConnections();

    this.titleText = this.strings.getString(80);
    this.subtitleText = this.strings.getString(111);

    this.state = 44;
    InterPhace.instance.setState(44);

    this.menu.endGame();
    markShown();
    Display.getDisplay(InterPhace.instance).setCurrent(this);

    if (isSuspended())
      resumeLoop();
  }

  public final void showConnectionLost() {
    resetFlags();

    this.state = 44;
    InterPhace.instance.setState(44);

    this.titleText = this.strings.getString(80);

    loadMenu("");

    if (isSuspended())
      resumeLoop();
  }

  public final void handleLinkLost()
  {
    // Unlike waitAndReturn(), this does not wait for the threads to end and leaves connection set.
    // Both connection and menu must be non-null.
    this.connection.stop();
    this.menu.requestStop();
    this.connection.abort();

    this.titleText = this.strings.getString(80);
    this.subtitleText = this.strings.getString(111);

    this.state = 44;
    InterPhace.instance.setState(44);

    this.menu.endGame();
    markShown();
    Display.getDisplay(InterPhace.instance).setCurrent(this);

    if (isSuspended())
      resumeLoop();
  }

  public final void handleLinkDown()
  {
    // connection may be null here, and every use checks for it. Otherwise the steps match
    // waitAndReturn(), with title string 112.
    if (this.connection != null)
      this.connection.stop();

    if (this.menu.isRunning()) {
      this.menu.requestStop();
    }

    if ((this.connection != null) && (this.connection.isRunning())) {
      this.connection.abort();
    }
    while (((this.connection != null) && (this.connection.isRunning())) || (this.menu.isRunning()))
      try {
        Thread.sleep(50L);
      }
      catch (Exception e)
      {
      }
    clearConnections();

    this.titleText = this.strings.getString(112);
    this.subtitleText = this.strings.getString(111);

    this.state = 44;
    InterPhace.instance.setState(44);

    this.menu.endGame();
    markShown();
    Display.getDisplay(InterPhace.instance).setCurrent(this);

    if (isSuspended())
      resumeLoop();
  }

  /**
   * Same steps and texts as handleLinkDown().
   */
  public final void handleLinkBroken()
  {
    if (this.connection != null)
      this.connection.stop();

    if (this.menu.isRunning()) {
      this.menu.requestStop();
    }

    if ((this.connection != null) && (this.connection.isRunning())) {
      this.connection.abort();
    }
    while (((this.connection != null) && (this.connection.isRunning())) || (this.menu.isRunning()))
      try {
        Thread.sleep(50L);
      }
      catch (Exception e)
      {
      }
    clearConnections();

    this.titleText = this.strings.getString(112);
    this.subtitleText = this.strings.getString(111);

    this.state = 44;
    InterPhace.instance.setState(44);

    this.menu.endGame();
    markShown();
    Display.getDisplay(InterPhace.instance).setCurrent(this);

    if (isSuspended())
      resumeLoop();
  }

  public final void closeChallenge()
  {
    // challenged is cleared only after onConnectionClosed() has set up the next screen, so the
    // challenge screen stays drawn until then.
    onConnectionClosed();
    this.challenged = false;
  }

  public final synchronized void onChallenge(Settings opponent)
  {
    resetFlags();

    this.challenged = true;
    this.titleText = this.strings.getString(52);
    this.subtitleText = opponent.getPlayerName();

    // Only the exact name "User_One" makes this side the first player.
    if (this.subtitleText.equals("User_One"))
    {
      setFirstPlayer(true);
    }
    else {
      setFirstPlayer(false);
    }

    this.state = 45;
    InterPhace.instance.setState(45);
    // State 45 loads its list under the literal title "Challenged". paintChallenge() draws the
    // list with the opponent's name above it.
    loadMenu("Challenged");
  }

  private void setFirstPlayer(boolean first)
  {
    // Skipped until the game canvas reference has been fetched.
    if (this.menu != null)
      this.menu.setFirstPlayer(first);
  }

  /**
   * Same as render(), but it paints through a fresh getGraphics().
   */
  public final void repaintNow()
  {
    Graphics surface = getGraphics();

    if (!this.blinkPhase)
      this.blinkPhase = true;
    else {
      this.blinkPhase = false;
    }

    paintMenu(surface);
    flushGraphics();
  }

  public final void refreshDevices()
  {
    // Takes copy() of the scanner's service list and record list, then rebuilds the menu from the
    // records and shows it.
    this.playerDevices = this.deviceSearch.getServices().copy();
    this.playerRecords = this.deviceSearch.getServiceRecords().copy();
    populatePlayerList();
    showPlayerList();
  }

  private void resetFlags()
  {
    this.startUp = false;

    // Leaving state 34 drops the flashing image. Other states keep it.
    if (this.state == 34)
      this.flashImage = null;
  }

  private void loadMenu(String title)
  {
    int contentHeight;
    // Space for rows is the screen height minus a 60 px header and the title row, with heights
    // under 208 treated as 208. Height 320 with 20 px rows gives 240 px, which is 12 rows. Height
    // 160 gives 208 - 80 = 128, which is 6 rows.
    if (getHeight() < 208)
      contentHeight = 208 - (60 + getLineHeight());
    else {
      contentHeight = getHeight() - (60 + getLineHeight());
    }
    this.menuTitle = title;

    this.menuItems = InterPhace.instance.GetMenuArray();

    int size = this.menuItems.getSize();

    this.menuImages = InterPhace.instance.GetMenuImage();

    // Every reload puts the highlight and the window back at the first row.
    this.menuIndex = 0;
    this.selectedRow = 0;
    this.firstRow = 0;

    this.visibleRows = (contentHeight / getLineHeight());

    // lastRow is the smaller of the item count and the rows that fit. With 7 items and 12 rows it
    // is 7.
    if (size > this.visibleRows)
      this.lastRow = this.visibleRows;
    else {
      this.lastRow = size;
    }
  }

  private void paintMenu(Graphics dest) {
    int w = getWidth();
    // The cleared rectangle is twice the screen height tall.
    int h = getHeight() << 1;
    int xPos = w / 2 - this.logoImage.getWidth() / 2;

    dest.setColor(0, 0, 0);
    dest.fillRect(0, 0, w, h);

    int rowHeight = getLineHeight();

    dest.drawImage(this.logoImage, xPos, 12, 0);
    dest.setColor(255, 255, 255);

    // A pending challenge is drawn in place of whatever screen the state names.
    if (this.challenged)
    {
      paintChallenge(dest, w, rowHeight);
      return;
    }

    Color color;
    String info;
    int centred;
    int cursor;

    switch (this.state) {
    // Statistics screen: name, wins with best wins, then counts from getWinCount(), getLoseCount()
    // and getStreak(). Each line is centred and one row apart, starting at 32 px plus a row.
    case 16:
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      info = this.strings.getString(34);
      centred = w / 2 - this.menuFont.stringWidth(info) / 2;
      cursor = 32 + rowHeight;
      dest.drawString(info, centred, cursor, 0);

      info = InterPhace.instance.getSettings().getPlayerName();
      centred = w / 2 - this.menuFont.stringWidth(info) / 2;
      cursor += rowHeight;
      dest.drawString(info, centred, cursor, 0);

      info = this.strings.getString(88);
      centred = w / 2 - this.menuFont.stringWidth(info) / 2;
      cursor += rowHeight;
      dest.drawString(info, centred, cursor, 0);

      info = Long.toString(InterPhace.instance.getSettings().getWins());
      info = info + " (" + 
        Long.toString(InterPhace.instance.getSettings().getBestWins()) + ")";
      centred = w / 2 - this.menuFont.stringWidth(info) / 2;
      cursor += rowHeight;
      dest.drawString(info, centred, cursor, 0);

      info = this.strings.getString(66);
      centred = w / 2 - this.menuFont.stringWidth(info) / 2;
      cursor += rowHeight;
      dest.drawString(info, centred, cursor, 0);

      info = "S : " + Long.toString(InterPhace.instance.getSettings().getWinCount()) + 
        "  F : " + Long.toString(InterPhace.instance.getSettings().getLoseCount()) + " (" + 
        Long.toString(InterPhace.instance.getSettings().getStreak()) + ")";
      centred = w / 2 - this.menuFont.stringWidth(info) / 2;
      cursor += rowHeight;
      dest.drawString(info, centred, cursor, 0);

      cursor += rowHeight;

      color = this.model.colorAt(1);
      dest.setColor(color.red, color.green, color.blue);
      dest.fillRect(0, cursor, getWidth(), rowHeight);
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      // The footer row shows the last menu item, and xPos is reused here as its index.
      xPos = this.menuItems.getSize() - 1;
      dest.drawImage((Image)this.menuImages.get(xPos), 10, cursor, 0);
      dest.drawString((String)this.menuItems.get(xPos), 30, cursor, 0);
      return;
    case 32:
    case 42:
    case 43:
    case 44:
    case 59:
      paintWaiting(dest, w, rowHeight);
      return;
    case 34:
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      info = this.strings.getString(22);
      centred = w / 2 - this.menuFont.stringWidth(info) / 2;
      cursor = 32 + rowHeight;
      dest.drawString(info, centred, cursor, 0);

      info = InterPhace.instance.getSettings().getPlayerName();
      centred = w / 2 - this.menuFont.stringWidth(info) / 2;
      cursor += rowHeight;
      dest.drawString(info, centred, cursor, 0);
      cursor += rowHeight;

      if (this.blinkPhase) {
        // The image's left edge is one image width left of centre.
        xPos = getWidth() / 2 - this.flashImage.getWidth();
        dest.drawImage(this.flashImage, xPos, cursor, 0);
      }
      cursor += rowHeight;

      color = this.model.colorAt(1);
      dest.setColor(color.red, color.green, color.blue);
      dest.fillRect(0, cursor, getWidth(), rowHeight);
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      dest.drawImage((Image)this.menuImages.get(0), 10, cursor, 0);
      dest.drawString((String)this.menuItems.get(0), 30, cursor, 0);
      return;
    case 37:
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      // Scan status: the title has an "Auto " prefix in automatic mode. The device count, the last
      // device name (only when it is not empty) and the player count follow, with the last menu
      // item as a footer.
      info = this.strings.getString(47);
      if (this.autoMode) {
        info = "Auto " + info;
      }
      centred = w / 2 - this.menuFont.stringWidth(info) / 2;
      cursor = 32 + rowHeight;
      dest.drawString(info, centred, cursor, 0);

      info = InterPhace.instance.getSettings().getPlayerName();
      centred = w / 2 - this.menuFont.stringWidth(info) / 2;
      cursor += rowHeight;
      dest.drawString(info, centred, cursor, 0);
      cursor += rowHeight;
      if (this.blinkPhase) {
        xPos = getWidth() / 2 - this.btwImage.getWidth();
        dest.drawImage(this.btwImage, xPos, cursor, 0);
      }
      cursor += rowHeight;
      info = "BT Found :" + Integer.toString(this.devicesFound);
      dest.drawString(info, w / 2 - this.menuFont.stringWidth(info) / 2, cursor, 0);
      cursor += rowHeight;
      if (!"".equals(this.foundDeviceName)) {
        info = "BT Found :" + this.foundDeviceName;
        dest.drawString(info, w / 2 - this.menuFont.stringWidth(info) / 2, cursor, 0);
      }
      cursor += rowHeight;
      info = "Players Found :" + Integer.toString(this.playersFound);
      dest.drawString(info, w / 2 - this.menuFont.stringWidth(info) / 2, cursor, 0);
      cursor += rowHeight;

      color = this.model.colorAt(1);
      dest.setColor(color.red, color.green, color.blue);
      dest.fillRect(0, cursor, getWidth(), rowHeight);
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      xPos = this.menuItems.getSize() - 1;
      if (this.menuItems.getSize() > 0) {
        dest.drawImage((Image)this.menuImages.get(xPos), 10, cursor, 0);
        dest.drawString((String)this.menuItems.get(xPos), 30, cursor, 0);
      }
      return;
    case 39:
      // In manual mode this is the waiting screen. In automatic mode, state 39 falls through to
      // the normal scrolling list.
      if (!this.autoMode) {
        paintWaiting(dest, w, rowHeight);
        return;
      }
      break;
    case 40:
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      centred = w / 2 - this.menuFont.stringWidth(this.titleText) / 2;
      cursor = 32 + rowHeight;
      dest.drawString(this.titleText, centred, cursor, 0);
      cursor += rowHeight;

      xPos = getWidth() / 2 - this.iconImage.getWidth() / 2;
      dest.drawImage(this.iconImage, xPos, cursor, 0);
      cursor += this.iconImage.getHeight();

      if (this.subtitleText.length() > 0) {
        centred = w / 2 - this.menuFont.stringWidth(this.subtitleText) / 2;
        cursor += rowHeight;
        dest.drawString(this.subtitleText, centred, cursor, 0);
      }
      cursor += rowHeight;

      color = this.model.colorAt(1);
      dest.setColor(color.red, color.green, color.blue);
      dest.fillRect(0, cursor, getWidth(), rowHeight);
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      xPos = this.menuItems.getSize() - 1;
      dest.drawImage((Image)this.menuImages.get(xPos), 10, cursor, 0);
      dest.drawString((String)this.menuItems.get(xPos), 30, cursor, 0);
      return;
    case 45:
      paintChallenge(dest, w, rowHeight);
      return;
    case 46:
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      centred = w / 2 - this.menuFont.stringWidth(this.titleText) / 2;
      cursor = 32 + rowHeight;
      dest.drawString(this.titleText, centred, cursor, 0);
      color = this.model.colorAt(1);
      dest.setColor(color.red, color.green, color.blue);

      cursor += rowHeight;
      // The bar is 100 px wide and centred. drawRect() with width 99 covers 100 pixels, and the
      // fill of 0 to 100 px stays within it.
      xPos = w / 2 - 50;

      // progress bar: 100 px frame, filled by progressPixels
      dest.drawRect(xPos, cursor, 99, rowHeight - 1);
      dest.fillRect(xPos, cursor, this.progressPixels, rowHeight);
      cursor += (rowHeight << 1);
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      if (this.subtitleText.length() > 0) {
        centred = w / 2 - this.menuFont.stringWidth(this.subtitleText) / 2;
        cursor += rowHeight;
        dest.drawString(this.subtitleText, centred, cursor, 0);
      }
      cursor += rowHeight;
      xPos = cursor;

      color = this.model.colorAt(1);
      dest.setColor(color.red, color.green, color.blue);

      // The highlight is offset by selectedRow rows, but only the last menu item is drawn, at the
      // unshifted position.
      if (this.selectedRow < this.visibleRows)
        cursor += rowHeight * this.selectedRow;
      dest.fillRect(0, cursor, getWidth(), rowHeight);
      cursor = xPos;
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);

      xPos = this.menuItems.getSize() - 1;
      dest.drawImage((Image)this.menuImages.get(xPos), 10, cursor, 0);
      dest.drawString((String)this.menuItems.get(xPos), 30, cursor, 0);
      return;
    default:
      break;
    }
    paintMenuItems(dest, w, rowHeight);
  }

  private void onMultiplayerSelect() {
    switch (this.menuIndex)
    {
    case 0:
      showHotSeatMenu();
      break;
    case 1:
      try
      {
        // Getting the local device first checks that Bluetooth is usable before the lobby opens. A
        // BluetoothStateException shows message 83 for 4 s instead.
        this.localDevice = LocalDevice.getLocalDevice();
        showBluetoothMenu();
      } catch (BluetoothStateException ex) {
        if (this.alert != null) {
          this.alert = null;
        }
        markShown();
        this.alert = new Alert("Bluetooth Warning", 
          this.strings.getString(83), 
          (Image)this.menuImages.get(1), AlertType.WARNING);
        this.alert.setTimeout(4000);
        Display.getDisplay(InterPhace.instance).setCurrent(this.alert);
      } catch (NullPointerException ex) {
        if (this.alert != null) {
          this.alert = null;
        }
        markShown();
        this.alert = new Alert("Nullptr", 
          ex.toString(), 
          (Image)this.menuImages.get(1), AlertType.WARNING);
        this.alert.setTimeout(4000);
        Display.getDisplay(InterPhace.instance).setCurrent(this.alert);
      }
      break;
    default:
      showMainMenu();
    }
  }

  private void onBack()
  {
    switch (this.state)
    {
    // Leaving a transfer or progress screen drops the link. A manual host returns to waiting for
    // challenges; otherwise the player list is shown.
    case 32:
    case 46:
      clearConnections();

      if (this.advertising) {
        if (this.autoMode)
          showPlayerList();
        else
          waitForChallenges();
      }
      else
        showPlayerList();
      break;
    case 40:
    case 42:
      showPlayerList();

      break;
    case 43:
      // State 43 restarts a scan in automatic mode and otherwise waits for challenges.
      if (this.autoMode)
        startSearch();
      else
        waitForChallenges();
      break;
    case 44:
      if (this.connection != null)
      {
        // closeQuietly() is used here where clearConnections() calls finish(). The scanner and
        // advertiser are then torn down in the same order.
        this.connection.closeQuietly();
        this.connection = null;
      }
      if (this.deviceSearch != null)
      {
        this.deviceSearch.stopScanning();
        this.deviceSearch.release();
        this.deviceSearch = null;
      }
      if (this.advertiser != null)
      {
        this.advertiser.stop();
        this.advertiser.detachThread();
        this.advertiser.close();
        this.advertiser = null;
      }
      System.gc();

      // Only a manual host goes back to waiting. Everyone else gets the player list, and the
      // paused flag in InterPhace is then cleared.
      if ((this.advertising) && (!this.autoMode))
        waitForChallenges();
      else
        showPlayerList();
      InterPhace.instance.clearPaused(false);
      break;
    default:
      showBluetoothMenu();
    }
  }

  private void showCredits()
  {
    try
    {
      if (this.alert != null) {
        this.alert = null;
      }
      this.alert = new Alert("Copyright 2006-2011", 
        "This game has been written and copyrighted By J. Doe. Additional graphics by Alex Sample. RumbleX by Robin", 
        Image.createImage("/norrador/res/intericon4.png"), AlertType.INFO);
      // Alert.FOREVER keeps the credits up until the user dismisses them. If the icon fails to
      // load, the error is printed and no alert appears.
      this.alert.setTimeout(Alert.FOREVER);
      markShown();
      Display.getDisplay(InterPhace.instance).setCurrent(this.alert);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      System.out.println(ioe.toString());
    }
  }

  private void clearConnections() {
    // The link goes first, then the scanner, then the advertiser. Each is set to null, so a
    // repeated call does nothing for parts that are already gone.
    if (this.connection != null)
    {
      this.connection.finish();
      this.connection = null;
    }

    if (this.deviceSearch != null)
    {
      this.deviceSearch.stopScanning();
      this.deviceSearch.release();
      this.deviceSearch = null;
    }

    if (this.advertiser != null)
    {
      this.advertiser.stop();
      this.advertiser.detachThread();
      this.advertiser.close();
      this.advertiser = null;
    }

    System.gc();
  }

  private String getPlayerName(int index)
  {
    String result = "Unknown";
    // Attribute 0x0100 (256) is the SDP service name, which an L2CAP URL sets from its name=
    // value. startAdvertising() writes the game mode in front of the player name. For example,
    // "1Player" yields "Player", while one character, an out-of-range index or any failure yields
    // "Unknown".
    if (index < this.playerRecords.getSize())
    {
      ServiceRecord rec = (ServiceRecord)this.playerRecords.get(index);
      try
      {
        result = (String)rec.getAttributeValue(256).getValue();

        // first character carries the player slot, the rest is the name
        if (result.length() > 1)
        {
          result = result.substring(1);
        }
        else
          result = "Unknown";
      } catch (Exception ex) {
        result = "Unknown";
      }
    }

    return result;
  }

  private int getPlayerSlot(int index) {
    int result = 0;

    if (index < this.playerRecords.getSize())
    {
      ServiceRecord rec = (ServiceRecord)this.playerRecords.get(index);
      try {
        String data = 
          (String)rec.getAttributeValue(256).getValue();
        // The first character of the same service name is parsed as a digit. "1Player" gives 1. An
        // empty name or a non-digit first character gives 0.
        if (data.length() > 0)
          result = Integer.parseInt(data.substring(0, 1));
        else
          result = 0;
      }
      catch (Exception e) {
        result = 0;
      }
    }

    return result;
  }

  /**
   * State 41 is the list built by populatePlayerList(). In automatic mode the device advertises
   * again and re-arms the timeout.
   */
  private void showPlayerList() {
    this.state = 41;
    InterPhace.instance.setState(41);

    // showPlayerList() does not reload the list. Callers build it first with populatePlayerList().
    if (this.autoMode)
    {
      startAdvertising();

      this.timedOut = false;
    }
  }

  private void onSelectDevice()
  {
    // The menu order comes from populatePlayerList(): one entry per found player, then "search
    // again", then back. The index is compared against that layout.
    boolean hasPlayers = false;
    if (this.autoMode)
    {
      // Automatic mode drops the advertiser and any scan before a row is acted on.
      clearConnections();
    }
    if ((this.playerRecords != null) && (this.playerRecords.getSize() > 0))
    {
      hasPlayers = true;
      if (this.menuIndex < this.playerRecords.getSize())
      {
        // When the link cannot be opened, onDisconnect and the error alert change the display, and
        // their hides arrive after this returns: the flag is left set, so they do not pause the app.
        markShown();
        int index = this.menuIndex;
        // State 40 shows the "connecting" screen with the chosen name while the new link task
        // runs.
        this.state = 40;
        InterPhace.instance.setState(40);
        this.deviceName = getPlayerName(index);
        this.titleText = this.strings.getString(49);
        this.subtitleText = this.deviceName.trim();
        this.connection = new L2capSyncTask(this, (ServiceRecord)this.playerRecords.get(index));
        this.connection.start();
        loadMenu("");
        if (this.autoMode)
        {
          // Holds the automatic countdown while the connection is being made.
          this.timedOut = true;
        }
      }
      else if (this.playerRecords.getSize() == this.menuIndex)
      {
        this.searchPhase = 0;
        if (this.autoMode)
          onSearchTimeout();
        else
          startSearch();
      }
      else
      {
        showBluetoothMenu();
        this.searchPhase = 0;
      }
    }
    if (!hasPlayers)
    {
      // With no players the list is only the two fixed rows, so row 0 searches again and row 1
      // goes back.
      switch (this.menuIndex)
      {
      case 0:
        this.searchPhase = 0;
        if (this.autoMode)
        {
          onSearchTimeout();
          return;
        }
        startSearch();
        return;
      case 1:
        showBluetoothMenu();
        this.searchPhase = 0;
        break;
      default:
        break;
      }
    }
  }

  private void paintWaiting(Graphics dest, int w, int rowHeight)
  {
    // Title, centred icon, an optional subtitle, then a highlighted footer row showing the last
    // menu item.
    Color color = this.model.colorAt(0);
    dest.setColor(color.red, color.green, color.blue);

    int centred = w / 2 - this.menuFont.stringWidth(this.titleText) / 2;
    int cursor = 32 + rowHeight;
    dest.drawString(this.titleText, centred, cursor, 0);
    cursor += rowHeight;

    int xPos = getWidth() / 2 - this.iconImage.getWidth() / 2;
    dest.drawImage(this.iconImage, xPos, cursor, 0);
    cursor += this.iconImage.getHeight();

    if (this.subtitleText.length() > 0) {
      centred = w / 2 - this.menuFont.stringWidth(this.subtitleText) / 2;
      cursor += rowHeight;
      dest.drawString(this.subtitleText, centred, cursor, 0);
    }
    cursor += rowHeight;

    color = this.model.colorAt(1);
    dest.setColor(color.red, color.green, color.blue);
    dest.fillRect(0, cursor, getWidth(), rowHeight);
    color = this.model.colorAt(0);
    dest.setColor(color.red, color.green, color.blue);

    xPos = this.menuItems.getSize() - 1;
    // With an empty list the footer shows the state number instead.
    if (xPos >= 0) {
      dest.drawImage((Image)this.menuImages.get(xPos), 10, cursor, 0);
      dest.drawString((String)this.menuItems.get(xPos), 30, cursor, 0);
    }
    else
    {
      dest.drawString(Integer.toString(this.state), 10, cursor, 0);
    }
  }

  private void startAdvertising() {
    // Any earlier link, scan or listener is dropped before advertising starts.
    clearConnections();

    this.advertising = true;
    try {
      if (this.settings == null) {
        this.settings = InterPhace.instance.getSettings();
      }
      if (this.localDevice == null) {
        try {
          this.localDevice = LocalDevice.getLocalDevice();
        }
        catch (BluetoothStateException ex) {
          if (this.alert != null) {
            this.alert = null;
          }
        }
      }
      // GIAC makes the device general-discoverable, so other devices' inquiries can find it.
      this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
      this.serviceName = (this.serviceUrl + "name=" + 
        Integer.toString(InterPhace.instance.getGameMode()) + 
        this.settings.getPlayerName());

      // Status 2 and a fresh board for the round are set up before the listener starts accepting
      // challenges.
      this.settings.setStatus(2L);
      InterPhace.instance.getBoard().reset();
      InterPhace.instance.getBoard().start(3L, 
        this.settings.getRoundId(), 2);
      InterPhace.instance.getBoard().rebuildSummaries();

      // The listener is given the full URL, so peers see the service name that getPlayerName() and
      // getPlayerSlot() parse.
      this.advertiser = new L2capListener(this.serviceName, this);
      this.advertiser.start();
    }
    catch (BluetoothStateException e) {
    }
    catch (Exception e) {
    }
    this.searchPhase = 2;
  }

  private void populatePlayerList() {
    // Same row space as loadMenu() but without the 208 px minimum.
    int contentHeight = 
      getHeight() - (60 + getLineHeight());

    this.menuTitle = this.strings.getString(61);

    // Rows are rebuilt in place: one per record, then "search again" (string 61, which is also the
    // title), then back (string 8). onSelectDevice() depends on this order.
    this.menuItems.clear();
    this.menuImages.clear();

    if (this.playerRecords.getSize() > 0)
    {
      for (int i = 0; i < this.playerRecords.getSize(); i++)
      {
        this.menuItems.add(getPlayerName(i));
        try {
          // Slot 0 records get the slice icon and all others the ndice icon.
          if (getPlayerSlot(i) == 0)
            this.menuImages.add(
              Image.createImage(
              "/norrador/res/slice.png"));
          else {
            this.menuImages.add(
              Image.createImage(
              "/norrador/res/ndice.png"));
          }
        }
        catch (IOException ioe) {
          Alert a = new Alert("PopulatePlayerList 1", ioe.toString(), 
            null, AlertType.ERROR);
          a.setTimeout(50);
          markShown();
          // setCurrent(alert, this) returns to this canvas after the 50 ms timeout.
          Display.getDisplay(InterPhace.instance).setCurrent(a, this);
        }
      }
    }

    this.menuItems.add(this.strings.getString(61));
    try {
      this.menuImages.add(
        Image.createImage(
        "/norrador/res/slice.png"));
    } catch (IOException ioe) {
      Alert a = new Alert("PopulatePlayerList 2", ioe.toString(), 
        null, AlertType.ERROR);
      a.setTimeout(50);
      markShown();
      Display.getDisplay(InterPhace.instance).setCurrent(a, this);
    }

    this.menuItems.add(this.strings.getString(8));
    try {
      this.menuImages.add(
        Image.createImage(
        "/norrador/res/back.png"));
    } catch (IOException ioe) {
      Alert a = new Alert("PopulatePlayerList 3", ioe.toString(), 
        null, AlertType.ERROR);
      a.setTimeout(50);
      markShown();
      Display.getDisplay(InterPhace.instance).setCurrent(a, this);
    }

    // The window is sized as in loadMenu(). With 3 players and 12 rows that fit, the 5 rows all
    // show.
    int size = this.menuItems.getSize();

    this.menuIndex = 0;
    this.selectedRow = 0;
    this.firstRow = 0;

    this.visibleRows = (contentHeight / getLineHeight());

    if (size > this.visibleRows)
      this.lastRow = this.visibleRows;
    else {
      this.lastRow = size;
    }
    // A fresh list restarts the automatic countdown.
    if (this.autoMode)
      this.timedOut = false;
  }

  private void paintChallenge(Graphics dest, int w, int rowHeight)
  {
    Color color = this.model.colorAt(0);
    dest.setColor(color.red, color.green, color.blue);
    int centred = w / 2 - this.menuFont.stringWidth(this.titleText) / 2;
    int cursor = 32 + rowHeight;
    dest.drawString(this.titleText, centred, cursor, 0);
    cursor += rowHeight;

    int xPos = getWidth() / 2 - this.iconImage.getWidth() / 2;
    dest.drawImage(this.iconImage, xPos, cursor, 0);
    cursor += this.iconImage.getHeight();

    if (this.subtitleText.length() > 0) {
      centred = w / 2 - this.menuFont.stringWidth(this.subtitleText) / 2;
      cursor += rowHeight;
      dest.drawString(this.subtitleText, centred, cursor, 0);
    }
    cursor += rowHeight;
    // xPos keeps the first row's y while cursor is moved to the highlighted row for the bar.
    xPos = cursor;

    color = this.model.colorAt(1);
    dest.setColor(color.red, color.green, color.blue);

    if (this.selectedRow < this.visibleRows)
      cursor += rowHeight * this.selectedRow;
    dest.fillRect(0, cursor, getWidth(), rowHeight);
    cursor = xPos;
    color = this.model.colorAt(0);
    dest.setColor(color.red, color.green, color.blue);

    // The list rows are drawn below the subtitle, starting at firstRow.
    for (int row = this.firstRow; row < this.lastRow; row++)
    {
      dest.drawImage((Image)this.menuImages.get(row), 10, cursor, 0);
      dest.drawString((String)this.menuItems.get(row), 30, cursor, 0);
      cursor += rowHeight;
    }
  }

  private void paintMenuItems(Graphics dest, int w, int rowHeight)
  {
    Color color;
    if (this.menuImages.getSize() > 0) {
      color = this.model.colorAt(1);
      dest.setColor(color.red, color.green, color.blue);

      int barY;
      // Rows start one row below the title at y 60, so the bar sits at 60 + rowHeight ×
      // (selectedRow + 1). With 20 px rows and selectedRow 2, that is y 120, the third row.
      if (this.selectedRow < this.visibleRows)
        barY = rowHeight * this.selectedRow + 60 + rowHeight;
      else {
        barY = rowHeight * this.selectedRow + 60;
      }
      dest.fillRect(0, barY, getWidth(), rowHeight);
      color = this.model.colorAt(0);
      dest.setColor(color.red, color.green, color.blue);
    }

    int cursor = 60;
    String text = this.menuTitle;
    if (this.autoMode) {
      text = "Auto " + text;
    }
    dest.drawString(text, w / 2 - this.menuFont.stringWidth(text) / 2, 60, 0);

    // An empty list shows "Please Wait" under the title instead of rows.
    if (this.menuItems.getSize() > 0)
    {
      for (int i = this.firstRow; i < this.lastRow; i++)
      {
        cursor += rowHeight;
        dest.drawImage((Image)this.menuImages.get(i), 10, cursor, 0);
        dest.drawString((String)this.menuItems.get(i), 30, cursor, 0);
      }
      return;
    }
    dest.drawString("Please Wait", 30, rowHeight + 60, 0);
  }

  public final void showErrorAlert(String title, String text, Image icon)
  {
    // A 4 s error alert. Display.setCurrent(Alert) returns to the current screen when it times
    // out.
    Alert a = new Alert(title, text, null, AlertType.ERROR);
    a.setTimeout(4000);
    markShown();
    Display.getDisplay(InterPhace.instance).setCurrent(a);
  }

  public final void refreshAfterConnect()
  {
    // Restarts the automatic countdown after a connection step.
    if (this.autoMode)
      this.timedOut = false;
  }

  public final void waitAndShow(ResultPoller poller)
  {
    // Works on the poller passed in, not the field. It asks it to stop and then polls every 50 ms
    // on this monitor until it reports stopped. An exception during the wait ends the wait.
    boolean working = poller.isRunning();

    if (working) {
      poller.stop();
    }
    while (working) {
      working = poller.isRunning();
      try {
        synchronized (this)
        {
          wait(50L);
        }
      } catch (Exception e) {
        working = false;
      }
    }
    Graphics surface = getGraphics();
    // The overlay is drawn only after the poller has stopped.
    InterPhace.instance.getSettings().drawOverlay(this, surface);
  }

  public final void setPoller(ResultPoller poller)
  {
    this.poller = poller;
  }

  protected final void sizeChanged(int w, int h)
  {
    // The warning is shown when either new dimension equals the screen size stored in InterPhace.
    // It runs for 4 s and then returns to this canvas.
    if ((w == InterPhace.instance.getScreenWidth()) || 
      (h == InterPhace.instance.getScreenHeight())) {
      Alert alert = new Alert(this.strings.getString(117), this.strings.getString(118), 
        null, AlertType.WARNING);
      alert.setTimeout(4000);
      markShown();
      Display.getDisplay(InterPhace.instance).setCurrent(alert, this);
    }
  }

  protected final void hideNotify()
  {
    if (!this.shown)
    {
      InterPhace.instance.pauseApp();
      InterPhace.instance.notifyPaused();
    }
    // Cleared on every hide, so the next hide pauses unless markShown() is called again.
    this.shown = false;
  }

  protected final void showNotify() {
  }

  private void restoreScreen(int m) {
    // Rebuilds the screen for a saved state number. State 0 and any number not listed here leave
    // the display as it is.
    switch (m)
    {
    case 0:
      break;
    case 1:
      showMainMenu();
      break;
    case 2:
      showHostMenu();
      break;
    case 4:
      showHotSeatMenu();
      break;
    case 6:
      showMultiplayerMenu();
      break;
    case 14:
      showPlayerMenu(false);
      break;
    case 15:
      // showPlayerForm() always sets the form active, so the earlier active flag is read first and
      // applied again afterwards.
      if (this.choiceScreen.isActive())
      {
        showPlayerForm();
        this.choiceScreen.setActive(true);
      } else {
        showPlayerForm();
        this.choiceScreen.setActive(false);
      }
      break;
    case 16:
      showPlayerStatus();
      break;
    case 18:
      showGameSettings();
      break;
    case 19:
      showThemeMenu();
      break;
    case 20:
      showLanguageMenu(false);
      break;
    case 21:
      markShown();
      InterPhace.instance.setState(21);
      Display.getDisplay(InterPhace.instance).setCurrent(this.soundForm);
      break;
    case 31:
      showHelp();
      break;
    case 34:
      resetFlags();
      // A saved state 34 comes back as state 59, with title string 121 drawn by paintWaiting().
      // FIRE there stops the poller the same way as in state 34.
      this.state = 59;
      InterPhace.instance.setState(59);
      this.titleText = this.strings.getString(121);
      loadMenu(this.strings.getString(25));
      break;
    case 35:
      resetFlags();
      this.state = 35;
      InterPhace.instance.setState(35);
      loadMenu(this.strings.getString(67));
      break;
    case 47:
      showCpuGameMenu();
      break;
    case 50:
      resetFlags();
      this.state = 50;
      InterPhace.instance.setState(50);
      loadMenu(this.strings.getString(115));
      break;
    case 52:
      showLanguageMenu(true);
      break;
    case 53:
      showStartSoundMenu(true);
      break;
    case 58:
      showEmailForm();
      break;
    default:
      break;
    }
  }

  private void showPlayerForm()
  {
    // The choice screen is switched to name mode and refreshed before it is shown. Only InterPhace
    // gets state 15, which makes run() check choiceScreen.isShown().
    this.choiceScreen.setEmailMode(false);
    this.choiceScreen.setActive(true);

    this.choiceScreen.refresh();

    InterPhace.instance.setState(15);
    markShown();
    Display.getDisplay(InterPhace.instance).setCurrent(this.choiceScreen);
  }

  private void showEmailForm() {
    // Same form as showPlayerForm() in email mode, as InterPhace state 58.
    this.choiceScreen.setEmailMode(true);
    this.choiceScreen.setActive(true);

    this.choiceScreen.refresh();

    InterPhace.instance.setState(58);
    markShown();
    Display.getDisplay(InterPhace.instance).setCurrent(this.choiceScreen);
  }

  private void showHelp() {
    // The help form is built once. run() then checks helpForm.isShown() while InterPhace is in
    // state 31.
    if (this.helpForm == null)
    {
      this.helpForm = new PortInfoForm(this, 
        this.strings.getString(69));
    }

    InterPhace.instance.setState(31);
    markShown();
    Display.getDisplay(InterPhace.instance).setCurrent(this.helpForm);
  }
}

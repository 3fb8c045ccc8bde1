/*
 * Runs a boot sequence and an exit dialog on a 240x320 screen. loadResources comes first: it loads
 * the title image, two logos and a MIDI player. paintSequence shows title and logos until
 * handleKey sees a soft key, which sets the sound volume, swaps the logos for animation frames and
 * sets state to 40. Each later paint advances state through three timed frame phases and, at 95,
 * releases everything and switches the game to its title screen. The exit dialog needs
 * loadMenuImages, then paintExitDialog and handleCommand move it between its two modes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class TitleScreen {
	  GameCanvas game;

    Image titleImage;

    int screenWidth = 240,screenHeight = 320;

    Player player;
    public int state = 0;
    /**
     * Cleared by the first paint at state 40 or above, after which handleKey ignores all keys.
     */
    boolean running = true;
    int centerX = 120;
    int centerY = 160;
    Image backgroundImage;
    Image[] digitImages;
    Image[] scoreDigitImages;

    Image[] logoImages = new Image[2];
    int frameIndex0 = 0;
    int frameIndex1 = 1;
    int frameIndex2 = 2;
      String[] labels = { "确认退出", "http://portal.example/go/game" };
      static final int MODE_MENU = 0;
      static final int MODE_EXIT = 1;
    int menuState;
    Image exitImage;
    Image[] buttonImages;

    int unusedCounter = 0;

    int digitIndex;
    /**
     * While true, openUrl returns at once; only the left soft key in MODE_EXIT clears it, and
     * openUrl sets it again.
     */
    boolean quitPending = true;

    

    public TitleScreen(GameCanvas game) {
        this.game = game;
    }

    /** Puts the boot sequence back at its start. */
    void init() {
        state = 0;
        running = true;
        quitPending = true;
        menuState = MODE_MENU;
    }

    void handleKey(int key) {
        if (running) {
            if (key == TouchPad.KEY_LEFT_SOFT) {
            	// A positive soundVolume makes the final frame start the music. The right soft key
            	// sets zero and starts no music.
            	game.config.soundVolume = 4;
            	startPlayer();
                // The logos are dropped before state jumps to 40, and paintLogos would fail on the
                // null array if a paint below 40 followed.
                releaseLogos();
                loadFrames();
                state = 40;
              
            } else if (key == TouchPad.KEY_RIGHT_SOFT) {
           	 game.config.soundVolume = 0;
                releaseLogos();
                loadFrames();
                state = 40;
               
            }
        }
    }


    public void paintSequence(Graphics g) {
        if (state < 40) {
            paintBackground(g);
            paintLogos(g);

            

            
        } else {
            running = false;
            
            // The first paint here raises state from 40 to 41, so the phases below last 14, 20 and
            // 20 paints before the end step at 95.
            state++;

            g.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER
                    | Graphics.VCENTER);

            if (state < 55) {
              

                g.drawImage(digitImages[0], centerX - digitImages[0].getWidth() - 2, centerY + 12,
                        Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(digitImages[1], centerX + 2, centerY + 12,
                        Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(digitImages[2], centerX + digitImages[2].getWidth() + 6, centerY + 12,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else if (state < 75) {
                g.drawImage(scoreDigitImages[frameIndex0], centerX - scoreDigitImages[0].getWidth() - 2, centerY + 12,
                        Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(scoreDigitImages[frameIndex1], centerX + 2, centerY + 12,
                        Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(scoreDigitImages[frameIndex2],
                        centerX + scoreDigitImages[0].getWidth() + 6, centerY + 12, Graphics.HCENTER | Graphics.VCENTER);

                // Each index steps through 0, 1, 2 and wraps; starting from 0, 1, 2 they become 1,
                // 2, 0 after one paint, so the three slots rotate the same three images.
                frameIndex0 = (frameIndex0 + 1) % 3;

                frameIndex1 = (frameIndex1 + 1) % 3;

                frameIndex2 = (frameIndex2 + 1) % 3;

            } else if (state < 95) {
                g.drawImage(digitImages[3], centerX - 50, centerY + 12,
                        Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(digitImages[0], centerX + 2, centerY + 12,
                        Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(digitImages[4], centerX + digitImages[4].getWidth() + 7, centerY + 12,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {
            	// Only the left soft key path leaves soundVolume positive.
            	if(game.config.soundVolume>0){
            	game.startEffect(game.challengeMode, true);
           }
               System.out.println("run this ");

                // releaseAll needs the player created in loadResources; then the game's screen is
                // set to its title screen with elapsedTicks back at zero.
                releaseAll();
                game.elapsedTicks = 0;
                game.screenId = GameCanvas.SCREEN_TITLE;
            }
        }
    }

    public void paintLogos(Graphics g) {
        g.drawImage(logoImages[0], centerX - logoImages[0].getWidth() / 2,
                screenHeight - 55,
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(logoImages[1], centerX - logoImages[1].getWidth() / 2,
                screenHeight - 100,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Moves the player through realize and prefetch to start. A MediaException is ignored, so the
     * sequence carries on without music.
     */
    public void startPlayer() {
        try {
            player.realize();
            player.prefetch();

            player.start();
         
        } catch (MediaException e) {
           
        }

    }

    /**
     * Any failure is swallowed and leaves the affected fields null; state returns to 0 either way.
     * The MIDI file is looked up relative to this class, the images by absolute path.
     */
    public void loadResources() {
        try {
            titleImage = Image.createImage("/image/titlename.png");

            for (int i = 0; i < 2; i++) {
                logoImages[i] = loadImage("s" + i);
            }

           player = Manager.createPlayer(getClass().getResourceAsStream("G+.mid"), "audio/midi");
         
        } catch (Exception e) {
           
        }
        state = 0;
    }

    public void releaseLogos() {
        logoImages = null;
    }

    public Image loadImage(String name) {

        try {
            return Image.createImage("/image/logo/" + name + ".png");
        } catch (Exception e) {
        	System.out.println("load_Image:" + name + " don't exist!");
            return null;
        }
    }

   

   
    /**
     * Fills the screen black first. MODE_MENU shows labels[0] with button images 0 and 1 in the
     * bottom corners; MODE_EXIT shows exitImage with images 3 and 2. Needs loadMenuImages to have
     * run.
     */
    public void paintExitDialog(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (menuState) {
        case MODE_MENU:
            g.setColor(0xffffff);
            g.drawString(labels[0], screenWidth / 2, (screenHeight / 2) - 10, Graphics.TOP | Graphics.HCENTER);
           
            g.drawImage(buttonImages[0], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(buttonImages[1], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            break;
        case MODE_EXIT:
            g.drawImage(exitImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
           
            g.drawImage(buttonImages[3], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(buttonImages[2], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            break;
        }
    }

  

  
    /**
     * The right soft key moves MODE_MENU to MODE_EXIT and exits from MODE_EXIT. The left soft key
     * in MODE_MENU restores the screen id popScreen returns and frees the dialog images; in
     * MODE_EXIT it only clears quitPending so openUrl will act.
     */
    public void handleCommand(int key) {
        switch (key) {

        case TouchPad.KEY_RIGHT_SOFT:
            switch (menuState) {
            case MODE_MENU:

            	menuState = MODE_EXIT;
                
                break;
            case MODE_EXIT:
            	exitApp();
                break;
            }
            break;
        case TouchPad.KEY_LEFT_SOFT:
            switch (menuState) {
            case MODE_MENU:
                // 恢复
            	game.screenId = game.popScreen(true);
                releaseMenuImages();

                
                break;
            case MODE_EXIT:
            	quitPending = false;
               
                break;
            }
            break;
        }
    }

  

    public void loadMenuImages() {

        exitImage = loadImage("exit");

        buttonImages = new Image[4];

        for (int i = 0; i < 4; i++) {
            buttonImages[i] = loadImage("0" + i);
        }
    }

    public void releaseMenuImages() {
        exitImage = null;

      

        buttonImages = null;
    }

    /**
     * Loads bg, images 0 to 4 into digitImages and 5 to 7 into scoreDigitImages; loadImage turns a
     * missing file into a null entry instead of an exception.
     */
    public void loadFrames() {
        try {

            backgroundImage = loadImage("bg");

            digitImages = new Image[5];

            for (int i = 0; i < digitImages.length; i++) {
                digitImages[i] = loadImage(i + "");
            }

            scoreDigitImages = new Image[3];

            for (int i = 0; i < scoreDigitImages.length; i++) {
                scoreDigitImages[i] = loadImage((i + 5) + "");
            }

          
        } catch (Exception e) {
          
        }
        digitIndex = 0;
    }

    public void releaseAll() {

        backgroundImage = null;
        digitImages = null;

        scoreDigitImages = null;

        // Only a started player is stopped; then it is closed. player must not be null here.
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (MediaException e) {
               
            }
        }
        player.close();

        player = null;
       
    }

    public void paintBackground(Graphics g) {

        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(titleImage, (screenWidth / 8), (screenHeight / 8),
                Graphics.TOP | Graphics.LEFT);
       
    }

    /**
     * Acts once per arming: it asks the platform to open the fixed address, ignores any failure,
     * sets quitPending back to true and then destroys the midlet.
     */
    public void openUrl() {
    	if(quitPending){
    		return;
    	}
    		try {
    			game.midlet.platformRequest("http://portal.example/go/game");
    		} catch (Exception e) {
    			
    		}
    		quitPending = true;
   
        game.midlet.destroyApp(true);
    }

    /**
     * Stops the game's sound effect before destroying the midlet.
     */
    public void exitApp() {
        game.stopEffect();
        game.midlet.destroyApp(true); // 退出程序
    }
}

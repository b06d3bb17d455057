/*
 * Drives the MeTetris MIDlet end to end inside a headless MicroEmulator. Each test boots it with
 * an in-memory record store, waits for its TCanvas, and then acts through key codes and command
 * callbacks. Helpers read the canvas's own arrays: occupied marks settled cells and board marks
 * painted cells, where -1 is empty and -2 is debris. Because the game thread changes this state on
 * its own schedule, checks poll through waitFor. The last tests call the rule methods directly
 * after useIPiece, so no timing is involved.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Each test runs the MIDlet in MicroEmulator as a phone would: keys go to the canvas and commands
 * to the MIDlet, while the game loop runs on its own thread.
 */
public class MeTetrisTest {
   /**
    * Replaced on every start, including the restarts in exitSavesScoresAndOptionsForNextStart.
    */
   MeTetris midlet;
   TCanvas c;

   @Before
   public void start() {
      // The memory record store keeps saved scores only inside this JVM, which is why restarts
      // within one test still see them.
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MeTetris"});
      startedAgain();
   }

   void startedAgain() {
      midlet = (MeTetris)MIDletBridge.getCurrentMIDlet();
      // The MIDlet may still be setting up its display when Headless.main returns, so the canvas
      // is awaited rather than read at once.
      assertTrue(waitFor(() -> current() instanceof TCanvas));
      c = (TCanvas)current();
   }

   /** Leaves without destroyApp, which would otherwise save this test's scores for the next. */
   @After
   public void stop() {
      // Stops the game loop first so it cannot touch the canvas after the MIDlet is gone.
      c.endGame();
      midlet.notifyDestroyed();
   }

   Displayable current() {
      return Display.getDisplay(midlet).getCurrent();
   }

   /** Waits up to five seconds for the game thread or the phone to bring the condition about. */
   boolean waitFor(BooleanSupplier condition) {
      long end = System.currentTimeMillis()+5000;
      // Yields instead of sleeping so the game thread gets the CPU and the wait ends as soon as
      // the condition holds.
      while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
         Thread.yield();
      // Evaluated once more so a condition that turns true right at the deadline still counts.
      return condition.getAsBoolean();
   }

   void press(int gameAction, int times) {
      for (int i=0; i<times; i++)
         c.keyPressed(c.getKeyCode(gameAction));
   }

   /**
    * Cached across tests after the first reflective lookup.
    */
   static Method getCommands;

   /** None while the game thread is changing the commands. */
   Object[] commandsOf(Displayable d) {
      try {
         if (getCommands == null) {
            // Reads the displayable's command list through reflection, since there is no public
            // getter for it.
            getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
         }
         // The Vector is copied to an array so later loops see a fixed list even if the game
         // thread swaps commands.
         return ((Vector<?>)getCommands.invoke(d)).toArray();
      } catch (InvocationTargetException e) {
         return new Object[0];
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   /** The labels of the commands the phone offers on the displayable, in its order. */
   String commands(Displayable d) {
      String labels = "";
      for (Object cmd : commandsOf(d))
         labels += ((Command)cmd).getLabel() + " ";
      // Trimming drops the space after the last label, giving for example "Pause About Exit".
      return labels.trim();
   }

   void assertOffers(Displayable d, String labels) {
      // The wait gives the game thread time to swap commands; the assert afterwards reports the
      // actual labels if they never matched.
      waitFor(() -> commands(d).equals(labels));
      assertEquals(labels, commands(d));
   }

   void command(Displayable d, String label) {
      for (Object cmd : commandsOf(d))
         if (((Command)cmd).getLabel().equals(label)) {
            // Calls the MIDlet's listener directly, as the phone does when the user picks the
            // command.
            midlet.commandAction((Command)cmd, d);
            return;
         }
      fail(label + " not offered");
   }

   void startGame() {
      command(c, "Start");
      assertOffers(c, "Pause About Exit");
   }

   /** Marks row y as settled debris in every column but those given. */
   void fillRow(int y, int... gaps) {
      for (int x=0; x<10; x++) {
         c.occupied[x][y] = true;
         // Debris uses -2 in board; gaps use -1, which the other helpers treat as empty.
         c.board[x][y] = -2;
      }
      for (int x : gaps) {
         c.occupied[x][y] = false;
         c.board[x][y] = -1;
      }
   }

   /** The largest row offset of the falling piece's blocks. */
   int pieceBottom() {
      // Starting at 0 means that if every offset were negative the result would still be 0.
      int bottom = 0;
      for (int i=0; i<4; i++)
         bottom = Math.max(bottom, c.pieceY[i]);
      return bottom;
   }

   /** True when the board holds the settled blocks and the falling piece, and nothing else. */
   boolean onlyPieceUnsettled() {
      for (int x=0; x<10; x++)
         for (int y=0; y<20; y++) {
            boolean piece = false;
            for (int i=0; i<4; i++)
               piece |= x == c.pieceCX+c.pieceX[i] && y == c.pieceCY+c.pieceY[i];
            // A settled cell must be painted; an unsettled cell must be painted exactly when the
            // falling piece covers it, so stray or missing paint fails.
            if (c.occupied[x][y] ? c.board[x][y] == -1 : (c.board[x][y] != -1) != piece)
               return false;
         }
      return true;
   }

   int settledBlocks() {
      int n = 0;
      for (int x=0; x<10; x++)
         for (int y=0; y<20; y++)
            if (c.occupied[x][y]) n++;
      return n;
   }

   @Test
   public void startShowsTitleScreen() {
      assertOffers(c, "Start About Exit");
      assertFalse(c.gameRunning);
      // Paints into an off-screen image so the test can read a pixel back.
      Image image = Image.createImage(c.getWidth(), c.getHeight());
      c.paint(image.getGraphics());
      int[] pixel = new int[1];
      // Reads the single pixel at (1,1); the mask drops the alpha byte before comparing the
      // colour.
      image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
      assertEquals(0x224466, pixel[0] & 0xffffff);
   }

   @Test
   public void arrowsSetStartOptionsWithinBounds() {
      // Left and down at zero leave both options at 0, so neither option goes below its floor.
      press(Canvas.LEFT, 1);
      press(Canvas.DOWN, 1);
      assertEquals(0, c.startLevel);
      assertEquals(0, c.startDebris);
      // Twelve presses right stop at level 10 and seventeen up stop at 15 debris rows, showing the
      // upper caps.
      press(Canvas.RIGHT, 12);
      press(Canvas.UP, 17);
      assertEquals(10, c.startLevel);
      assertEquals(15, c.startDebris);
      press(Canvas.LEFT, 1);
      press(Canvas.DOWN, 1);
      assertEquals(9, c.startLevel);
      assertEquals(14, c.startDebris);
   }

   @Test
   public void startBeginsGameWithChosenOptions() {
      press(Canvas.RIGHT, 3);
      press(Canvas.UP, 2);
      startGame();
      assertEquals(3, c.level);
      // At level 3 the delay is 302 ms; at level 1 it is 428 ms, so a higher level drops faster.
      assertEquals(302, c.dropDelay);
      for (int y=0; y<20; y++) {
         int blocks = 0;
         for (int x=0; x<10; x++)
            if (c.occupied[x][y]) blocks++;
         // Two debris rows fill rows 18 and 19; each holds at least one gap, so none is full at
         // the start.
         if (y < 18)
            assertEquals(0, blocks);
         else
            assertTrue(blocks > 0 && blocks < 10);
      }
      // The piece falling past row 0 shows the game thread is running.
      assertTrue(waitFor(() -> c.pieceCY > 0));
   }

   @Test
   public void piecesMoveTurnAndDropScoringPerRow() throws InterruptedException {
      press(Canvas.RIGHT, 2);
      startGame();
      press(Canvas.LEFT, 1);
      // The piece starts at column 5, so one press left gives 4 and two right give 6.
      assertEquals(4, c.pieceCX);
      press(Canvas.RIGHT, 2);
      assertEquals(6, c.pieceCX);
      int[] before = c.pieceX.clone();
      press(Canvas.UP, 1);
      // A shape with one angle cannot change, so either outcome passes.
      assertTrue(c.pieceAngles == 1 || !Arrays.equals(before, c.pieceX));
      int bottom = c.pieceCY+pieceBottom();
      press(Canvas.DOWN, 1);
      // Drop points are rows fallen times level plus one: at level 2 a piece whose lowest block
      // sits on row 15 scores 3*(19-15) = 12.
      assertEquals(3*(19-bottom), c.score);
      assertEquals(4, settledBlocks());
      // The new piece appears at the top as soon as the old one settles.
      assertEquals(0, c.pieceCY);

      // Keys keep moving and turning pieces while the game thread makes them fall every 5 ms.
      c.dropDelay = 5;
      assertTrue(waitFor(() -> c.pieceCY > 0));
      int[] keys = {Canvas.LEFT, Canvas.UP, Canvas.RIGHT, Canvas.UP};
      for (long end = System.currentTimeMillis()+1000; System.currentTimeMillis() < end; )
         for (int key : keys)
            press(key, 1);
      // Pausing and waiting lets the game thread finish its last step before the board is checked
      // for race damage.
      c.pause();
      Thread.sleep(100);
      assertTrue(onlyPieceUnsettled());
   }

   @Test
   public void fullRowFlashesThenGoesAndTenLinesRaiseLevel() {
      startGame();
      // One more line reaches ten, which raises level 0 to 1.
      c.lines = 9;
      int bottom = pieceBottom();
      // Leaves open the columns under the piece's lowest blocks, which the drop then fills.
      int open = 0;
      int[] gaps = new int[4];
      for (int i=0; i<4; i++)
         if (c.pieceY[i] == bottom)
            gaps[open++] = c.pieceCX+c.pieceX[i];
      fillRow(19, Arrays.copyOf(gaps, open));
      // At level 0 each row dropped scores one point.
      int dropScore = 19-bottom-c.pieceCY;
      press(Canvas.DOWN, 1);
      assertTrue(c.filled[19]);
      // A full row is marked and flashes six times before it is removed.
      assertEquals(6, c.flashCounter);
      assertEquals(dropScore+40, c.score);
      assertEquals(10, c.lines);
      assertEquals(1, c.level);
      assertEquals(428, c.dropDelay);
      assertTrue(waitFor(() -> c.flashCounter == 0));
      assertFalse(c.filled[19]);
      // Only the piece's blocks above row 19 survive; a flat piece with all four blocks in the row
      // leaves none.
      assertEquals(4-open, settledBlocks());
   }

   @Test
   public void pausesByCommandAndWhenHidden() throws InterruptedException {
      startGame();
      command(c, "Pause");
      assertOffers(c, "Resume About Exit");
      // Gives the game thread time to see the pause before positions are recorded.
      Thread.sleep(100);
      int cx = c.pieceCX, cy = c.pieceCY;
      press(Canvas.LEFT, 1);
      // Seven hundred milliseconds with no fall shows the thread is idle, not just between drops.
      Thread.sleep(700);
      assertEquals(cx, c.pieceCX);
      assertEquals(cy, c.pieceCY);
      command(c, "Resume");
      assertTrue(waitFor(() -> c.pieceCY > cy));
      assertOffers(c, "Pause About Exit");

      // Showing any other displayable hides the canvas, as an incoming call would.
      Display.getDisplay(midlet).setCurrent(new Form("call"));
      assertTrue(waitFor(() -> c.gamePaused));
      assertOffers(c, "Resume About Exit");
   }

   @Test
   public void blockedNewPieceEndsGameKeepingHighScore() {
      startGame();
      // Filling rows 3 to 19 leaves only three rows free, so new pieces soon cannot be placed.
      for (int y=3; y<20; y++)
         fillRow(y);
      while (c.gameRunning)
         press(Canvas.DOWN, 1);
      assertOffers(c, "Start About Exit");
      assertTrue(c.score > 0);
      assertEquals(c.score, c.bestScore);

      int best = c.bestScore;
      // A best above the coming score must survive a game that ends with 0.
      c.bestScore = best+1;
      startGame();
      assertEquals(0, c.score);
      c.endGame();
      assertEquals(best+1, c.bestScore);
   }

   @Test
   public void aboutPausesGameAndReturnGoesBack() {
      startGame();
      command(c, "About");
      // The pause takes effect at once, before the form is shown.
      assertTrue(c.gamePaused);
      assertTrue(waitFor(() -> current() instanceof Form));
      Form about = (Form)current();
      assertEquals("About", about.getTitle());
      assertOffers(about, "Return Exit");
      command(about, "Return");
      assertTrue(waitFor(() -> current() == c));
      // Return brings back the canvas still paused, offering Resume.
      assertOffers(c, "Resume About Exit");
   }

   @Test
   public void exitSavesScoresAndOptionsForNextStart() {
      press(Canvas.RIGHT, 4);
      press(Canvas.UP, 2);
      startGame();
      press(Canvas.DOWN, 1);
      int score = c.score, lines = c.lines;
      command(c, "Exit");
      assertFalse(c.gameRunning);
      for (int start=0; start<2; start++) {
         ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
         startedAgain();
         assertEquals(4, c.startLevel);
         assertEquals(2, c.startDebris);
         assertEquals(score, c.score);
         assertEquals(lines, c.lines);
         assertEquals(score, c.bestScore);
         assertEquals(lines, c.bestLines);
         // The second start exits from the title screen, which must keep what was saved.
         command(c, "Exit");
      }
   }

   /** The rules below run on a board that no game loop thread moves. */
   void useIPiece() {
      // Starts a fresh board and removes the current piece's cells so that only the shape 6 piece
      // from newPiece is painted.
      c.initGame();
      c.erasePiece(c.pieceCX, c.pieceCY);
      c.nextShape = 6;
      c.newPiece();
   }

   @Test
   public void blockedTurnsKickDownRightLeftTwoRightOrUndo() {
      useIPiece();
      c.turnPiece(false);
      // Turning at the top edge moves the piece down one row so it fits.
      assertEquals(1, c.pieceCY); // one row down from the top edge
      assertEquals(1, c.pieceAngle);
      // Each pair is a start column and where turning back to flat leaves it: 1 moves right to 2,
      // 9 moves left to 8, and 0 needs two steps right to 2.
      int[][] kicks = {{1, 2}, {9, 8}, {0, 2}};
      for (int[] kick : kicks) {
         c.pieceCX = kick[0];
         c.turnPiece(false);
         assertEquals(kick[1], c.pieceCX);
         assertEquals(0, c.pieceAngle);
         c.pieceCX = kick[0];
         // Turns the piece upright again at the start column for the next case.
         c.turnPiece(false);
      }
      // A vertical piece in a one-column well cannot turn at all.
      c.pieceCX = 5;
      c.pieceCY = 10;
      // Walls in columns 4 and 6 around rows 8 to 13 block every kicked position.
      for (int y=8; y<14; y++) {
         c.occupied[4][y] = true;
         c.occupied[6][y] = true;
      }
      int[] before = c.pieceX.clone();
      c.turnPiece(false);
      assertEquals(5, c.pieceCX);
      assertEquals(10, c.pieceCY);
      assertEquals(1, c.pieceAngle);
      assertArrayEquals(before, c.pieceX);
   }

   @Test
   public void twoRowsAtOnceScoreFourTimesOne() {
      useIPiece();
      c.turnPiece(false);
      // Both rows are open only in column 5, under the upright piece.
      fillRow(18, 5);
      fillRow(19, 5);
      c.nextShape = 6;
      c.dropPiece();
      // The drop gives 16 and two rows give 160, four times the 40 of one row at level 0.
      assertEquals(16+160, c.score);
      assertEquals(2, c.lines);
      assertTrue(c.filled[18] && c.filled[19]);
      // The next piece rests on the stack while the rows go; it stays where it is.
      c.erasePiece(c.pieceCX, c.pieceCY);
      // Places the next piece on the stack so it is still in the flash area when the rows go.
      c.pieceCY = 15;
      c.putPiece();
      c.removeFull();
      // Removing the rows must not move or unpaint the unsettled piece.
      assertTrue(onlyPieceUnsettled());
      assertEquals(2, settledBlocks());
      // The two piece blocks above the cleared rows fall to rows 18 and 19.
      assertTrue(c.occupied[5][19] && c.occupied[5][18]);
   }
}

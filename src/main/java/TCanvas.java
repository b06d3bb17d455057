/*
 * Runs the game itself: a 10x20 board kept in parallel per-cell arrays, a timed loop on its own
 * thread, key handling on the event thread, incremental painting and score storage in a record
 * store. startGame starts run(), which either sets up a new game or resumes a paused one, then
 * drops the piece on a timer until the game ends or is paused. The timed steps in run and all of
 * keyPressed hold the object's lock while they change the board. A landed piece is marked
 * occupied, full rows flash, and removeFull then shifts the rows above down. paint redraws only
 * cells flagged dirty and labels whose value changed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

class TCanvas extends Canvas implements Runnable {
   /**
    * Indexed by the colorIndex that paint derives as board%7+2: -2 (debris) gives 0 and -1 (empty)
    * gives 1, drawn flat with no edges. A piece value gives 2..8 by shape; paintPiece fills with
    * color and draws its edges with lcolor and dcolor.
    */
   static final int[] color =     {0x808080, 0x000000, 0xff0000, 0x00dd00, 0x0000ff, 0xdd00dd, 0x33ccee, 0xdddd00, 0xff8000};
   static final int[] lcolor =    {0xc0c0c0, 0x000000, 0xff8080, 0x80ff80, 0x8080ff, 0xff80ff, 0x80eeff, 0xffff80, 0xffcc88};
   static final int[] dcolor =    {0x404040, 0x000000, 0x7f0000, 0x007f00, 0x00007f, 0x700070, 0x206677, 0x707000, 0x7f4000};
   static final int[][] storedPiece = {
   // four (x,y) block offsets per piece, relative to the piece centre:
      {-1,1, 0,1, 0,0, 1,0},
      {-1,0, 0,0, 0,1, 1,1},
      {-1,0, 0,0, 1,0, 1,1},
      {-1,1,-1,0, 0,0, 1,0},
      {-1,0, 0,0, 0,1, 1,0},
      {-1,0,-1,1, 0,0, 0,1},
      {-2,0,-1,0, 0,0, 1,0},
      };
   static final int[] storedPieceAngles = {2, 2, 4, 4, 4, 1, 2}; // number of distinct rotations per piece
   /**
    * putPiece shifts block i's byte right by the current angle and keeps the low four bits, the
    * same bit order reshade uses: 1 top, 2 right, 4 bottom, 8 left.
    */
   static final int[] storedPieceShade = {0x779966dd, 0x77cc33dd, 0xee3355dd, 0x775599ee, 0x77ee11dd, 0x6633cc99, 0x775555dd}; // edge shading bits, one byte per block
   Random random = new Random();
   /**
    * Cell values: -1 empty, -2 debris, otherwise a pieceColor; the falling piece is written here
    * but reaches occupied only when it lands.
    */
   int[][] board;
   int[][] bshade;
   /**
    * occupied holds landed blocks only, so blockedPiece never collides with the falling piece's
    * own cells; dirty marks the cells that paint must redraw.
    */
   boolean[][] occupied, dirty;
   /**
    * Rows that leavePiece found full; they stay on the board while they flash, until removeFull
    * takes them out.
    */
   boolean[] filled;
   boolean allDirty, nextDirty, gameRunning, gamePaused;
   int pieceCX, pieceCY, pieceColor;
   int pieceAngle, pieceAngles;
   int pieceShape, nextShape;
   int[] pieceX, pieceY;
   boolean sliding, dropping;
   int score, lines, level, pieces;
   /**
    * The level, lines and score last drawn by paint; -1 differs from any real value, which forces
    * the label to be redrawn.
    */
   int lscore, llines, llevel;
   int dropDelay;
   int nextDropTime;
   int flashCounter, nextFlashTime;
   int startLevel, startDebris;
   int bestScore, bestLines;
   Graphics lastGraphics;
   MeTetris parent;
   int w, h, cx, tilesize, boardTop, boardLeft, boardBottom;

   public TCanvas(MeTetris midlet) {
      super();
      parent=midlet;
      readSettings();
   }

   protected void keyRepeated(int keyCode) {
      keyPressed(keyCode);
   }

   /**
    * Before a game starts, the arrows set the start level within 0..10 and the debris rows within
    * 0..15; during an unpaused game they move, drop or turn the piece.
    */
   protected synchronized void keyPressed(int keyCode) {
      int gameAction = getGameAction(keyCode);
      if (!gameRunning) {
         if (gameAction == LEFT)
            startLevel = Math.max(startLevel-1, 0);
         else if (gameAction == RIGHT)
            startLevel = Math.min(startLevel+1, 10);
         else if (gameAction == DOWN)
            startDebris = Math.max(startDebris-1, 0);
         else if (gameAction == UP)
            startDebris = Math.min(startDebris+1, 15);
      }
      else if (!gamePaused) {
         if (gameAction == LEFT)
            movePiece(-1);
         else if (gameAction == RIGHT)
            movePiece(1);
         else if (gameAction == DOWN)
            dropPiece();
         else if (gameAction == UP || gameAction == FIRE) {
            // The piece is erased before turning because erasePiece clears cells from the current
            // offsets; after rotation it would clear the wrong cells.
            erasePiece(pieceCX, pieceCY);
            turnPiece(false);
            putPiece();
         }
      }
      // Width w-1 keeps the clip narrower than the screen, so paint does not treat it as a full
      // redraw and draws only dirty cells.
      repaint(0, 0, w-1, h);
   }

   /**
    * Only the flag is set; the loop in run stops at its next check, and Resume calls startGame to
    * continue from the same state.
    */
   void pause() {
      if (gameRunning) {
         gamePaused=true;
         parent.command();
      }
   }

   void startGame() {
      new Thread(this).start();
   }

   /**
    * Clearing gameRunning ends the loop in run; a score above the best replaces the high score and
    * its line count.
    */
   void endGame() {
      if (gameRunning) {
         gameRunning=false;
         gamePaused=false;
         parent.command();
         if (score > bestScore) {
            bestScore = score;
            bestLines = lines;
         }
      }
   }

   /**
    * pieceColor = pieces*7 + shape gives consecutive pieces different board values even for the
    * same shape, so reshade keeps their edges apart, while %7 in paint recovers the shape color.
    * Example: pieces=2, shape 4 gives 18, and 18%7+2 = 6.
    */
   void newPiece() {
      nextDirty=true;
      pieceCX = 5;
      pieceCY = 0;
      pieceAngle = 0;
      pieceShape = nextShape;
      nextShape = Math.abs(random.nextInt())%7;
      pieceColor = pieces*7 + pieceShape;
      pieces++;
      pieceAngles = storedPieceAngles[pieceShape];
      for (int i = 0; i < 4; i++) {
         pieceX[i] = storedPiece[pieceShape][i*2];
         pieceY[i] = storedPiece[pieceShape][i*2+1];
      }
      putPiece();
      // The new piece is drawn before the check, so a game that ends because the spawn point is
      // covered shows the blocked piece.
      if (blockedPiece()) endGame();
   }

   boolean blockedPiece() { // check if the piece has collided
      for (int i = 0; i < 4; i++) {
         int x = pieceCX + pieceX[i];
         int y = pieceCY + pieceY[i];
         if (x < 0 || x >= 10 || y < 0 || y >= 20 || occupied[x][y])
            return true;
      }
      return false;
   }

   /**
    * Takes the centre as arguments so movePiece can clear the old column after pieceCX has
    * changed; occupied is left untouched.
    */
   void erasePiece(int cx, int cy) {
      for (int i = 0; i < 4; i++) {
         int x = cx + pieceX[i];
         int y = cy + pieceY[i];
         board[x][y] = -1;
         bshade[x][y] = 0;
         dirty[x][y] = true;
      }
   }

   void putPiece() {
      for (int i = 0; i < 4; i++) {
         int x = pieceCX + pieceX[i];
         int y = pieceCY + pieceY[i];
         board[x][y] = pieceColor;
         // Example: block i=1 at angle 0 takes bits 8..11 of the shade word.
         bshade[x][y] = ((storedPieceShade[pieceShape] >> ((i*8)+pieceAngle)) & 0xf);
         dirty[x][y] = true;
      }
   }

   void movePiece(int dx) {
      int oldcx = pieceCX;
      pieceCX += dx;
      if (blockedPiece())
         pieceCX = oldcx;
      else {
         erasePiece(oldcx, pieceCY);
         putPiece();
      }
   }

   /**
    * On the first blocked fall with canSlide the piece stays loose for one more timer step and can
    * still be moved; the next blocked fall lands it. A successful fall clears sliding. dropPiece
    * passes false, so its piece lands at once.
    */
   boolean fallPiece(boolean canSlide) { // used both for dropping and sliding
      pieceCY++;
      if (blockedPiece()) {
         pieceCY--;
         if (canSlide && !sliding)
            sliding = true;
         else
            leavePiece();
         return false;
      }
      sliding = false;
      return true;
   }

   /**
    * The piece is erased once and then only moved down, because leavePiece draws it back when it
    * lands. Each row fallen adds level+1, so five rows at level 2 add 15.
    */
   void dropPiece() {
      dropping = true;
      erasePiece(pieceCX, pieceCY);
      while (fallPiece(false))
         score += level+1;
      dropping = false;
   }

   /**
    * A single-angle piece never turns. A two-angle piece turns forward from angle 0 and back from
    * angle 1, so it toggles between two poses. A blocked turn then tries the same column one row
    * down, then one column right, one left and two right; if all are blocked the rotation and
    * angle are undone.
    */
   void turnPiece(boolean back) {
      if (pieceAngles==1) return;
      if (pieceAngles==2 && pieceAngle==1) back = !back;

      rotate(back);
      int ox = pieceCX; // old x
      int oy = pieceCY;
      int opa = pieceAngle;
      pieceAngle = (pieceAngle + 1) % pieceAngles;
      if (blockedPiece()) {
         pieceCY=oy+1;
         if (blockedPiece()) {
            pieceCY=oy;
            pieceCX=ox+1;
            if (blockedPiece()) {
               pieceCX=ox-1;
               if (blockedPiece()) {
                  pieceCX=ox+2;
                  if (blockedPiece()) {
                     rotate(!back);
                     pieceAngle=opa;
                     pieceCX=ox;
                  }
               }
            }
         }
      }
   }

   /**
    * A quarter turn of the offsets about the centre: forward maps (x,y) to (y,-x), back maps it to
    * (-y,x). Example forward: (1,0) becomes (0,-1).
    */
   void rotate(boolean back) {
      int cx = back ? -1 : 1;
      int cy = -cx;
      for (int i = 0; i < 4; i++) {
         int temp = pieceX[i];
         pieceX[i] = cx*(pieceY[i]);
         pieceY[i] = cy*temp;
      }
   }

   void removeFull() {
      // Scans top to bottom. Shifting only touches rows at or above y, so the flags of lower full
      // rows stay valid. The falling piece is taken off the board meanwhile, so it does not shift.
      erasePiece(pieceCX, pieceCY);
      for (int y=0; y<20; y++) {
         if (filled[y]) {
            filled[y]=false;
            int y2;
            // Each row from y up to 1 copies the row above it; cells empty in both rows are
            // skipped, so they are not marked dirty.
            for (y2=y; y2>0; y2--)
               for (int x=0; x<10; x++)
                  if (occupied[x][y2] | occupied[x][y2-1]) {
                     board[x][y2]=board[x][y2-1];
                     bshade[x][y2]=bshade[x][y2-1];
                     occupied[x][y2]=occupied[x][y2-1];
                     dirty[x][y2]=true;
                  }
            // Top-row cells whose content was just copied down into row 1 are cleared, so the
            // block does not stay behind in both rows.
            for (int x=0; x<10; x++)
               if (occupied[x][1] && board[x][0] != -1) {
                  board[x][0] = -1;
                  bshade[x][0] = 0;
                  occupied[x][0] = false;
                  dirty[x][0] = true;
               }
            // Only rows y and y+1 meet new neighbours after the shift; higher rows moved together
            // with the cells around them and keep their shading.
            for (y2=y; y2 <= y+1 && y2 < 20; y2++)
               reshade(y2);
         }
      }
      putPiece();
   }

   /**
    * An edge bit is set where the neighbour is the border or holds a different board value; only
    * changed cells are rewritten and marked dirty.
    */
   void reshade(int y) {
      for (int x = 0; x < 10; x++) // reshade
         if (occupied[x][y]) {
            int shade = (y != 0 && board[x][y-1] == board[x][y]) ? 0 : 1;
            shade += (x != 9 && board[x+1][y] == board[x][y]) ? 0 : 2;
            shade += (y != 19 && board[x][y+1] == board[x][y]) ? 0 : 4;
            shade += (x != 0 && board[x-1][y] == board[x][y]) ? 0 : 8;
            if (shade != bshade[x][y]) {
               bshade[x][y] = shade;
               dirty[x][y]=true;
            }
         }
   }

   /**
    * Only the rows the landed piece touches can have become full, so their bits are gathered in
    * potential and only those rows are checked.
    */
   void leavePiece() {
      int potential = 0;
      putPiece();
      for (int i = 0; i < 4; i++) { // handle full lines
         int x = pieceCX + pieceX[i];
         int y = pieceCY + pieceY[i];
         occupied[x][y] = true;
         potential |= (1<<y);
      }
      int ol = lines;
      for (int y=0; y<20; y++)
         if ((potential & (1<<y)) != 0) {
            boolean full = true;
            for (int x=0; x<10 && full; x++)
               if (!occupied[x][y]) full = false;

            if (full) {
               filled[y] = true;
               lines++;
               flashCounter = 6;
               nextFlashTime = (int)System.currentTimeMillis()+30;
            }
         }
      // n rows completed by one piece score (level+1)*n*n*40: four rows at level 0 give 640.
      score += (level+1)*(lines-ol)*(lines-ol)*40;
      // The level follows lines/10 only while lines is below 110, so this step never lifts it past
      // 10, and it never lowers a higher start level.
      if (lines/10 > level && lines<110) { // increase the tempo once in a while
         level = lines/10;
         dropDelay = pow(510, 84, level);
      }
      // The next piece comes at once; the full rows stay until the flash ends, and removeFull
      // erases the piece and draws it back around the shift.
      newPiece();
   }

   /**
    * Works in hundredths with integer division at each step: level 0 gives 510, level 1 gives
    * 51000*84/100 = 42840, then /100 = 428.
    */
   int pow(int o, int m, int e) { // calculate o*(m/100)^e
      int r=o*100;
      for (int i=0; i<e; i++)
         r=r*m/100;
      return r/100;
   }

   void initGame() {
      board = new int[10][20];
      bshade = new int[10][20];
      occupied = new boolean[10][20];
      dirty = new boolean[10][20];
      for (int x = 0; x < 10; x++)
         for (int y = 0; y < 20; y++) {
            board[x][y] = -1;
            occupied[x][y] = false;
            dirty[x][y] = true;
         }
      for (int y=20-startDebris; y<20; y++) { // Create some debris if the user wants it
         // Values 1..1022 exclude both 0 and 1023, the all-clear and all-set ten-bit masks, so
         // each debris row has at least one filled and one empty cell.
         int mask=Math.abs(random.nextInt()) % 1022 + 1; // no line will be full or empty
         for (int x=0; x<10; x++) {
            occupied[x][y] = (mask>>x)%2 == 0;
            board[x][y]=occupied[x][y]?-2:-1;
         }
      }
      for (int y=20-startDebris; y<20; y++)
         reshade(y);

      filled = new boolean[20];
      pieceX = new int[4];
      pieceY = new int[4];

      pieces = 0;
      lines = 0;
      score = 0;
      level = startLevel;
      llevel=-1;
      llines=-1;
      lscore=-1;
      dropping = false;
      sliding = false;
      // Seeded before newPiece, which promotes nextShape to the current piece and draws a fresh
      // next one.
      nextShape = Math.abs(random.nextInt()) % 7;
      newPiece();
      dropDelay = pow(510, 84, level);
      flashCounter = 0;
      // The first fall waits 200 ms longer than a normal drop interval.
      nextDropTime = ((int)System.currentTimeMillis())+200+dropDelay;
      allDirty = true;
      gameRunning = true;
      gamePaused = false;
   }

   /**
    * On resume the timers restart from now, so the time spent paused does not cause an immediate
    * fall or flash step.
    */
   public void run() {
      try {
         if (!gameRunning)
            initGame();
         else {
            gamePaused = false;
            nextDropTime = (int)System.currentTimeMillis() + dropDelay;
            if (flashCounter>0)
               nextFlashTime = (int)System.currentTimeMillis() + 30;
         }
         parent.command();
         repaint();

         while (gameRunning && !gamePaused) {
            int now = (int)System.currentTimeMillis();
            // keyPressed holds the same lock, so a key's move, turn or drop on the event thread
            // never runs in the middle of the timed fall or the row removal.
            synchronized (this) {
               // A drop underway on the event thread is left alone; the timed fall skips while
               // dropping is set.
               if (now > nextDropTime && !dropping) {
                  erasePiece(pieceCX, pieceCY);
                  fallPiece(true);
                  putPiece();
                  // Calculate time for next drop, but don't fall behind the pace.
                  nextDropTime = Math.max(nextDropTime + dropDelay, now+1);
               }
            }
            // Calculate sleep time so we don't overrun the game.
            int sleep = nextDropTime-now;
            // flashCounter falls by one every 30 ms from 6; paint shows the full rows white at the
            // odd counts 5, 3 and 1, and at 0 the rows are removed.
            synchronized (this) {
               if (flashCounter>0 && now > nextFlashTime) {
                  flashCounter--;
                  nextFlashTime = Math.max(nextFlashTime + 30, now+1);
                  if (flashCounter>0)
                     sleep = Math.min(sleep, nextFlashTime-now);
                  else
                     removeFull();
               }
            }
            repaint(0, 0, w-1, h);
            // The sleep is capped at 30 ms so flashing and the visibility check stay prompt even
            // with a long drop interval.
            if (sleep > 0) Thread.sleep(sleep > 30 ? 30 : sleep);
            if (!isShown()) { // pause when the canvas is no longer visible
               gamePaused=true;
               parent.command();
            }
         }
      } catch (Throwable e) {
      }
      // A full repaint after the loop ends shows the start screen once the game is over.
      repaint();
   }

   /**
    * Forces a full redraw whenever the canvas becomes visible again.
    */
   protected void showNotify() {
      allDirty = true;
   }

   public void paint(Graphics g) {
      // Layout is measured from the first paint's clip: 21 tiles of height leave half a tile of
      // margin, and the board sits at the right with the top margin as gap.
      if (w==0) {
         w = g.getClipWidth();
         h = g.getClipHeight();
         cx = w/2;
         tilesize = h/21;
         boardTop = (h-tilesize*20)/2;
         boardLeft = w-tilesize*10-boardTop;
         boardBottom = boardTop+20*tilesize;
      }
      lastGraphics = g;
      // Only a plain repaint() gives a clip as wide as the screen; game updates ask for w-1 and
      // draw just what changed.
      if (g.getClipWidth()==w)
         allDirty=true;
      int tl = Graphics.TOP | Graphics.LEFT;
      int tc = Graphics.TOP | Graphics.HCENTER;
      int tr = Graphics.TOP | Graphics.RIGHT;
      if (!gameRunning) {
         int tpc = (h-62)/2;
         g.setColor(0x224466);
         g.fillRect(0, 0, w, h);
         g.setColor(0xffffff);
         g.drawString("MeTetris", cx, tpc-15, tc);
         g.drawString("Level: "+startLevel, 5, tpc+3, tl);
         g.drawString("Debris: "+startDebris, cx+5, tpc+3, tl);
         g.drawLine(0, h-62, w, h-62);
         g.drawLine(cx, h-62, cx, h);
         g.drawString("last game", 3, h-60, tl);
         g.drawString("score:", 3, h-45, tl);
         g.drawString(score + "", cx-3, h-30, tr);
         g.drawString("lines:", 3, h-15, tl);
         g.drawString(lines + "", cx - 3, h-15, tr);
         g.drawString("high score", cx+3, h-60, tl);
         g.drawString("score:", cx+3, h-45, tl);
         g.drawString(bestScore + "", w-3, h-30, tr);
         g.drawString("lines:", cx+3, h-15, tl);
         g.drawString(bestLines + "", w - 3, h-15, tr);
      }
      else {
         if (allDirty) {
            g.setColor(0x224466);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffffff);
            g.drawString("next:", 5, 3, tl);
            g.drawString("level:", 5, boardBottom-90, tl);
            g.drawString("score:", 5, boardBottom-60, tl);
            g.drawString("lines:", 5, boardBottom-30, tl);
            allDirty=false;

            // force drawing of everything
            nextDirty=true;
            for (int x = 0; x < 10; x++)
               for (int y = 0; y < 20; y++)
                  dirty[x][y]=true;
            llevel=-1;
            llines=-1;
            lscore=-1;
         }
         for (int y=0; y<20; y++)
            if (flashCounter%2 == 1 && filled[y]) {
               g.setColor(0xffffff);
               g.fillRect(boardLeft, boardTop + y*tilesize, tilesize*10, tilesize);
               for (int x=0; x<10; x++)
                  dirty[x][y]=true;
            }
            else {
               for (int x=0; x<10; x++)
                  if (dirty[x][y]) {
                     dirty[x][y]=false;
                     int colorIndex = board[x][y]%7+2;
                     int bl = boardLeft+x*tilesize;
                     int bt = boardTop+y*tilesize;
                     paintPiece(g, bl, bt, colorIndex, bshade[x][y]);
                  }
            }
         if (nextDirty) {
            g.setColor(0x224466);
            // Clears the next-piece preview, a 4x2 tile area centred left of the board.
            g.fillRect(boardLeft/2-2*tilesize, 20, 4*tilesize, 2*tilesize);
            for (int i=0; i<4; i++) {
               int bl = boardLeft/2+storedPiece[nextShape][i*2]*tilesize;
               int bt = 20+storedPiece[nextShape][i*2+1]*tilesize;
               int shade = (storedPieceShade[nextShape] >> i*8) & 0x0f;
               paintPiece(g, bl, bt, nextShape+2, shade);
            }
            nextDirty=false;
         }
         if (llevel!=level) {
            g.setColor(0x224466);
            g.fillRect(0, boardBottom-75, boardLeft, 15);
            g.setColor(0xffffff);
            g.drawString("" + level, boardLeft-5, boardBottom-75, tr);
            llevel = level;
         }
         if (lscore!=score) {
            g.setColor(0x224466);
            g.fillRect(0, boardBottom-45, boardLeft, 15);
            g.setColor(0xffffff);
            g.drawString("" + score, boardLeft - 5, boardBottom-45, tr);
            lscore = score;
         }
         if (llines!=lines) {
            g.setColor(0x224466);
            g.fillRect(0, boardBottom-15, boardLeft, 15);
            g.setColor(0xffffff);
            g.drawString("" + lines, boardLeft - 5, boardBottom-15, tr);
            llines = lines;
         }
         if (gamePaused) {
            g.setColor(0xffffff);
            g.drawString("PAUSED", boardLeft+tilesize*5, boardTop+9*tilesize, tc);
            // The PAUSED text covers rows 9 to 11, so those cells are marked dirty and painted
            // over after the game resumes.
            for (int x=1; x<9; x++) {
               dirty[x][11] = dirty[x][10] = dirty[x][9] = true;
            }
         }
      }
   }

   /**
    * Fills one tile, then draws top and left edges in the light shade and bottom and right edges
    * in the dark shade, as the shade bits ask; index 1 stays flat.
    */
   void paintPiece(Graphics g, int bl, int bt, int colorIndex, int shade) {
      g.setColor(color[colorIndex]);
      g.fillRect(bl, bt, tilesize, tilesize);
      if (colorIndex==1) return;
      g.setColor(lcolor[colorIndex]);
      if ((shade&8) != 0)
         g.drawLine(bl, bt, bl, bt+tilesize-1);
      if ((shade&1) != 0)
         g.drawLine(bl, bt, bl+tilesize-1, bt);
      g.setColor(dcolor[colorIndex]);
      if ((shade&2) != 0)
         g.drawLine(bl+tilesize-1, bt, bl+tilesize-1, bt+tilesize-1);
      if ((shade&4) != 0)
         g.drawLine(bl, bt+tilesize-1, bl+tilesize-1, bt+tilesize-1);
   }

   /**
    * Stores an 18-byte record: last score, last lines, best score and best lines as four-byte
    * ints, then start level and debris as one byte each; record 1 is replaced once it exists.
    */
   void writeSettings() {
      try {
         RecordStore rs = RecordStore.openRecordStore("set", true);
         byte[] bytes = new byte[18];
         setInt(bytes, 0, score);
         setInt(bytes, 4, lines);
         setInt(bytes, 8, bestScore);
         setInt(bytes, 12, bestLines);
         bytes[16] = (byte)startLevel;
         bytes[17] = (byte)startDebris;
         if (rs.getNumRecords()==0)
            rs.addRecord(bytes, 0, 18);
         else
            rs.setRecord(1, bytes, 0, 18);
         rs.closeRecordStore();
      }
      catch (Throwable e) {
      }
   }

   /**
    * Big-endian: the highest byte goes first.
    */
   void setInt(byte[] bytes, int pos, int value) {
      bytes[pos++] = (byte)(value>>24);
      bytes[pos++] = (byte)(value>>16);
      bytes[pos++] = (byte)(value>>8);
      bytes[pos++] = (byte)value;
   }

   int getInt(byte[] bytes, int pos) {
      // Masking with 0xff stops a byte's sign bit from spreading into the higher bits.
      int result = bytes[pos++]&0xff;
      result = (result<<8) + (bytes[pos++]&0xff);
      result = (result<<8) + (bytes[pos++]&0xff);
      return (result<<8) + (bytes[pos++]&0xff);
   }

   void readSettings() {
      try {
         RecordStore rs = RecordStore.openRecordStore("set", true);
         // A first run stores a zero-filled record and keeps the fields at their defaults, so
         // writeSettings can later overwrite record 1.
         if (rs.getNumRecords() == 0)
            rs.addRecord(new byte[18], 0, 18);
         else {
            byte[] bytes = rs.getRecord(1);
            score = getInt(bytes, 0);
            lines = getInt(bytes, 4);
            bestScore = getInt(bytes, 8);
            bestLines = getInt(bytes, 12);
            startLevel = bytes[16]&0xff;
            startDebris = bytes[17]&0xff;
         }
         rs.closeRecordStore();
      }
      catch (Throwable e) {
      }
   }
}

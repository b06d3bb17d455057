/*
 * Runs a falling-block game as a MIDlet: the first start builds the game canvas and its soft-key
 * commands, and each chosen command is then passed on to the canvas. command() rebuilds the
 * canvas's commands from its running and paused flags, and the canvas calls it whenever those
 * flags change, so Start, Pause or Resume shows alone. Hiding the app pauses a running game, and
 * destroying it stops the game and saves settings.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MeTetris extends MIDlet implements CommandListener {
   private Display display;
   private Command exitCmd, startCmd, pauseCmd, resumeCmd;
   private Command aboutCmd, returnCmd;
   private TCanvas canvas;

   public void startApp() {
      // Only the first start builds the canvas and commands; a later startApp after a pause shows
      // the same canvas again, so the game state survives.
      if (canvas==null) {
         display = Display.getDisplay(this);
         canvas = new TCanvas(this);
         startCmd  =new Command("Start", Command.SCREEN, 3);
         pauseCmd  =new Command("Pause", Command.SCREEN, 1);
         resumeCmd =new Command("Resume",Command.SCREEN, 1);
         aboutCmd  =new Command("About", Command.SCREEN, 4);
         returnCmd =new Command("Return",Command.SCREEN, 4);
         exitCmd   =new Command("Exit",  Command.EXIT,99);
         command();
         canvas.setCommandListener(this);
         display.setCurrent(canvas);
      } else {
         display.setCurrent(canvas);
      }
   }

   /**
    * Every command is removed before the right ones are added, so repeated calls never stack
    * duplicate soft keys.
    */
   public void command() {
      canvas.removeCommand(startCmd);
      canvas.removeCommand(pauseCmd);
      canvas.removeCommand(resumeCmd);
      canvas.removeCommand(aboutCmd);
      canvas.removeCommand(exitCmd);
      if (!canvas.gameRunning)
         canvas.addCommand(startCmd);
      else if (canvas.gamePaused)
         canvas.addCommand(resumeCmd);
      else
         canvas.addCommand(pauseCmd);
      canvas.addCommand(exitCmd);
      canvas.addCommand(aboutCmd);
   }

   public void pauseApp() {
      if (canvas.gameRunning)
         canvas.pause();
   }

   /**
    * Stops the game loop, which keeps a running game's score as the high score, then saves scores
    * and start options.
    */
   public void destroyApp(boolean unconditional) {
      canvas.endGame();
      canvas.writeSettings();
   }

   public void commandAction(final Command cmd, final Displayable displayable) {
      if (cmd==exitCmd)
      {
         // Saving through destroyApp comes before notifyDestroyed, because nothing runs after the
         // MIDlet reports itself destroyed.
         destroyApp(true);
         notifyDestroyed();
      }
      else if (cmd==startCmd)
         canvas.startGame();
      else if (cmd==pauseCmd)
         canvas.pause();
      else if (cmd==resumeCmd)
         canvas.startGame();
      else if (cmd==aboutCmd) {
         // The game is paused before the About form covers the canvas; Return shows the canvas
         // again, but the game stays paused until Resume.
         pauseApp();
         Form form=new Form("About");
         form.append("Micro edition tetris by Jane Example, copyright 2005\n"+
            "http://www.games.example\n" +
            "jane@games.example");
         form.addCommand(returnCmd);
         form.addCommand(exitCmd);
         form.setCommandListener(this);
         display.setCurrent(form);
      }
      else if (cmd==returnCmd)
         display.setCurrent(canvas);
   }
}

/**
 * Thread so the blocking platformRequest call runs off the caller's thread.
 */
class AppLauncher$1 extends Thread {
   private final AppLauncher outer;

   AppLauncher$1(AppLauncher launcher) {
      this.outer = launcher;
   }

   public void run() {
      try {
         this.outer.app.midlet.midlet.platformRequest("http://portal.example");
      } catch (Exception e) {
         // platform request not supported or refused; ignore
      }

   }
}

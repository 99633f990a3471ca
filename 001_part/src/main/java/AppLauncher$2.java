/**
 * Same background platformRequest as the sibling thread; edits to one may need the other.
 */
class AppLauncher$2 extends Thread {
   private final AppLauncher outer;

   AppLauncher$2(AppLauncher launcher) {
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

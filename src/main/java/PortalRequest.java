/**
 * Thread so the blocking platformRequest call runs off the caller's thread.
 */
class PortalRequest extends Thread {
   private final InputHandler handler;

   /**
    * Each request needs a new object, since a Thread can be started only once.
    */
   PortalRequest(InputHandler handler) {
      this.handler = handler;
   }

   public void run() {
      try {
         this.handler.game.canvas.midlet.platformRequest("http://portal.example");
      } catch (Exception e) {
         // platform request not supported or refused; ignore
      }

   }
}

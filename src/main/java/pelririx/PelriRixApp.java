/*
 * Runs the remote client as a single-frame Swing application. main installs ExitGuard before
 * launching, and startup builds and shows the main view, then grows its frame to at least the
 * preferred size. Any Throwable during startup goes to ExitGuard.startupFailed with the data
 * directory instead of being lost.
 */
package pelririx;

import java.awt.Dimension;
import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class PelriRixApp extends SingleFrameApplication {

    @Override
    protected void startup() {
        try {
            PelriRixView view = new PelriRixView(this);
            show(view);

            // Make the window at least its preferred size in both dimensions.
            Window frame = view.getFrame();
            Dimension min = frame.getPreferredSize();
            Dimension size = frame.getSize();
            // Each dimension grows on its own: an 800x400 frame with a 640x480 preferred size
            // becomes 800x480.
            if (size.width < min.width || size.height < min.height) {
                frame.setSize(
                        Math.max(size.width, min.width),
                        Math.max(size.height, min.height));
            }
        } catch (Throwable t) {
            // Don't die in silence.
            ExitGuard.startupFailed("MadTown Timing Remote Client", t, JInputPads.dataDir());
        }
    }

    @Override
    protected void configureWindow(Window root) {
    }

    @Override
    protected void shutdown() {
        ExitGuard.arm();
        super.shutdown();
    }

    public static PelriRixApp getApplication() {
        return Application.getInstance(PelriRixApp.class);
    }

    public static void main(String[] args) {
        ExitGuard.install();
        launch(PelriRixApp.class, args);
    }
}

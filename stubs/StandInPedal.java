/*
 * STAND-IN for a USB foot pedal, which these machines lack. It is not a device driver: a JInput
 * plug-in (a ControllerEnvironment) that JInput loads through its own jinput.plugins property,
 * with one controller, "Stand-in foot pedal", that has one button. The button is down while the
 * file named by the standin.pedal.file property holds 1; while that file is missing the pedal is
 * unplugged. Start the client with it as the README says:
 *
 *   java -Djinput.plugins=StandInPedal -Dstandin.pedal.file=/tmp/pedal \
 *        -cp target/pelririx-remote.jar:target/test-classes pelririx.PelriRixApp
 *
 * then: echo 1 > /tmp/pedal (press), echo 0 > /tmp/pedal (release), rm /tmp/pedal (unplug).
 */

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

/**
 * Offers JInput one single-button controller while the file named by standin.pedal.file exists;
 * each poll rereads that file, and a missing file fails the poll.
 */
public class StandInPedal extends ControllerEnvironment {

    static Path file() {
        return Paths.get(System.getProperty("standin.pedal.file", "pedal"));
    }

    @Override
    public Controller[] getControllers() {
        return Files.exists(file()) ? new Controller[]{new Pedal()} : new Controller[0];
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    static final class Pedal extends AbstractController {
        Pedal() {
            super("Stand-in foot pedal", new Component[]{new Button()}, new Controller[0], new Rumbler[0]);
        }

        @Override
        public Type getType() {
            return Type.STICK;
        }

        @Override
        protected void pollDevice() throws IOException {
            if (!Files.exists(file())) {
                throw new IOException("the pedal was unplugged");
            }
        }

        @Override
        protected boolean getNextDeviceEvent(Event event) {
            // No events are ever queued, unlike real JInput devices; only polled values change.
            return false;
        }
    }

    static final class Button extends AbstractComponent {
        Button() {
            super("Pedal", Component.Identifier.Button._0);
        }

        @Override
        public boolean isRelative() {
            return false;
        }

        @Override
        protected float poll() throws IOException {
            return new String(Files.readAllBytes(file()), StandardCharsets.US_ASCII).trim().equals("1") ? 1f : 0f;
        }
    }
}

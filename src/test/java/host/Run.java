package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the client under Robolectric and replays a plain-text script of input,
 * saving what the screen shows after each step as target/screens/NN-step.png.
 * <pre>
 *   mvn -B test -Dtest=Run -Dscript=examples/login.txt
 * </pre>
 * Script lines (# starts a comment): {@code wait MS}, {@code key CODE} (an Android key code, e.g. 23
 * centre, 19-22 up/down/left/right, 4 back), {@code tap X Y} (view pixels), {@code text WORDS}
 * (typed into the open input dialog and confirmed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run {
	@Test
	public void script() throws IOException {
		File out = new File(System.getProperty("screens", "target/screens"));
		Device device = new Device();
		try (BufferedReader script = new BufferedReader(new FileReader(System.getProperty("script", "examples/login.txt")))) {
			int step = 0;
			device.save(new File(out, String.format("%02d-start.png", step)));
			for (String line; (line = script.readLine()) != null; ) {
				String[] words = line.trim().split("\\s+", 2);
				if (words[0].isEmpty() || words[0].startsWith("#")) {
					continue;
				}
				switch (words[0]) {
					case "wait":
						device.step(Long.parseLong(words[1]));
						break;
					case "key":
						device.key(Integer.parseInt(words[1]));
						break;
					case "tap":
						String[] xy = words[1].split("\\s+");
						device.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
						break;
					case "text":
						device.type(words.length > 1 ? words[1] : "");
						break;
					default:
						throw new IllegalArgumentException("unknown script line: " + line);
				}
				++step;
				File shot = new File(out, String.format("%02d-%s.png", step, words[0]));
				device.save(shot);
				System.out.println(line.trim() + " -> " + shot);
			}
		} finally {
			device.close();
		}
	}
}

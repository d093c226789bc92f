/*
 * The start command: runs the app in Robolectric on the stand-in phone, as the launcher does, and
 * prints each screen it reaches with its visible text. Run inside phone.sh (see README.md).
 */
package device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		StandInPhone.setUp();
		System.out.println("Reached " + Screen.read(Screen.launch()));
	}
}

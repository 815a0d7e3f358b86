/*
 * Checks that the boot-completed broadcast makes the app start the login screen.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeButtonReceiverTest {

    @Test
    public void acilisYayiniGirisEkraniniAcar() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent acilan = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), acilan.getComponent().getClassName());
    }
}

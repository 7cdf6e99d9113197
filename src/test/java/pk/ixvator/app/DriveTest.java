package pk.ixvator.app;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveTest extends AppTest {

    private DriveActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriveActivity.class);
        intent.putExtra("url", "https://portal.example/mobile/mileagelog/submit");
        DriveActivity drive = Robolectric.buildActivity(DriveActivity.class, intent).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
        return drive;
    }

    @Test
    public void choosingACarFillsRegistrationAndMileage() {
        signedIn("anna@example.com", "anna-secret");
        gpsOn();
        DriveActivity drive = open();

        drive.findViewById(R.id.drive_text_car).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view)).performItemClick(1);

        assertEquals("XYZ-789", ((EditText) drive.findViewById(R.id.drive_text_car)).getText().toString());
        assertEquals("98034", ((EditText) drive.findViewById(R.id.drive_text_mileage)).getText().toString());
    }
}

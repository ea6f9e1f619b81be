package pt.pridaria.gelavista;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.pridaria.gelavista.acts.StartLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        assertNotNull(Robolectric.buildActivity(StartLoginActivity.class).setup().get());
    }
}

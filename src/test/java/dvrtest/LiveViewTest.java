package dvrtest;

import static dvrtest.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import remote.iWatchDVR.R;
import remote.iWatchDVR.RemoteDVRActivity;
import standin.DvrDevice;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	@Before
	public void setUp() {
		DvrDevice.reset();
	}

	@Test
	public void loginShowsFirstChannel() {
		ActivityController<RemoteDVRActivity> main = login();
		RemoteDVRActivity a = main.get();
		assertEquals("Camera 1", ((TextView) a.findViewById(R.id.text_channelName)).getText().toString());
	}
}

/*
 * Checks the two ways a speed test result is shared from the summary screen, each built from the
 * same result intent. On the Facebook path, a share dialog loads a result picture and prefills a
 * comment; OK then starts a posting activity whose confirmation dialog posts to the
 * AsyncFacebookRunner feed. Device.passUntil polls because the picture load and the post finish
 * asynchronously. The Twitter path needs a registered activity handling ACTION_SEND text/plain,
 * which the icon then starts with the comment and the result link. result decodes the Base64 res
 * parameter so both paths can be checked for the same measured values.
 */
package com.tm.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.android.AsyncFacebookRunner;
import com.tm.AppTest;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPackageManager;

/** A result shared from its summary on Facebook (stand-in) and Twitter (ACTION_SEND). */
public class ShareTest extends AppTest {

	/**
	 * The prefilled comment, expected both in the Facebook post and at the start of the tweet
	 * text.
	 */
	private static final String COMMENT = "My mobile internet is about average with Telekom (HSPA) - measured with TM.";

	@Test
	public void facebookPostsTheCommentWithTheResultPicture() throws Exception {
		acceptEula();
		startService();
		SpeedTestSummary summary = Robolectric.buildActivity(SpeedTestSummary.class, SpeedTestTest.result()).setup().get();
		summary.findViewById(R.id.radioopt_speedtest_facebook).performClick();

		// the dialog is up at once and shows the picture the share server draws for the result
		// when it has loaded, and a comment
		AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
		ImageView picture = (ImageView) share.findViewById(R.id.speedtest_result_min);
		// The dialog is shown before the picture arrives, so its drawable starts out null.
		assertNull(picture.getDrawable());
		// The picture is polled for up to 5000 ms, then checked to be 120 pixels wide.
		assertTrue(Device.passUntil(() -> picture.getDrawable() != null, 5000));
		Bitmap preview = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		assertEquals(120, preview.getWidth());
		assertEquals(COMMENT, ((EditText) share.findViewById(R.id.editComment)).getText().toString());
		share.findViewById(R.id.info_ok).performClick();

		// OK opens the posting screen, which logs in first
		Intent post = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The feed size is taken before posting, so the new post is the entry at index posts.
		int posts = AsyncFacebookRunner.feed().size();
		SpeedTestFeedbackFacebook facebook = Robolectric.buildActivity(SpeedTestFeedbackFacebook.class, post).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The post completes asynchronously after the login dialog's positive button is pressed.
		assertTrue(Device.passUntil(() -> AsyncFacebookRunner.feed().size() > posts, 5000));

		Bundle wall = AsyncFacebookRunner.feed().get(posts);
		assertEquals(COMMENT, wall.getString("message"));
		// The picture and link each carry the result in their res parameter. The decoded text is
		// compared with the measured values, and the link also carries the location.
		assertTrue(result(wall.getString("picture"), "picture.php").startsWith("dlm=30000&ulm=900&pm=80&dla=20000&ula=1000&pa=50"));
		assertTrue(result(wall.getString("link"), "index.php").contains("&lon=11.575&lat=48.137"));
		assertEquals("Your result has been posted.", ShadowToast.getTextOfLatestToast());
		assertTrue(facebook.isFinishing());
	}

	@Test
	public void twitterGetsTheCommentAndTheResultLink() throws Exception {
		acceptEula();
		startService();
		// the Twitter icon works once a Twitter app is installed
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName composer = new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
		// A composer activity with an ACTION_SEND text/plain filter is what makes the Twitter icon
		// start an activity.
		packages.addActivityIfNotPresent(composer);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		packages.addIntentFilterForActivity(composer, send);

		SpeedTestSummary summary = Robolectric.buildActivity(SpeedTestSummary.class, SpeedTestTest.result()).setup().get();
		summary.findViewById(R.id.radioopt_speedtest_twitterR).performClick();

		Intent tweet = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals(composer, tweet.getComponent());
		String text = tweet.getStringExtra(Intent.EXTRA_TEXT);
		// The link follows the comment after a single space, which is why result also splits on
		// spaces.
		assertTrue(text, text.startsWith(COMMENT + " http://share.example/speedtest/index.php?res="));
		assertTrue(result(text, "index.php").startsWith("dlm=30000&ulm=900&pm=80"));
	}

	/** the result a share link carries: the Base64 res parameter of the script */
	static String result(String text, String script) {
		String url = "http://share.example/speedtest/" + script + "?res=";
		// The res value runs from just after the prefix up to the next space or ampersand; for
		// "…index.php?res=X&lon=1" it is X. That value is then Base64-decoded with NO_WRAP.
		String res = text.substring(text.indexOf(url) + url.length()).split("[ &]")[0];
		return new String(Base64.decode(res, Base64.NO_WRAP));
	}
}

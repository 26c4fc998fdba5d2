package com.dalnorex.fnfexpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dalnorex.fnfexpense.fcm.MyFirebaseInstanceIDService;
import com.dalnorex.fnfexpense.fcm.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {
    private static final String TEXT = "결재 요청이 도착했습니다", TOP = "결재 상세", URL = "/approval/view.do?doc=7";

    private static List<Notification> receive(String... keyValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tapOf(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static List<Notification> receiveFull() throws Exception {
        return receive("title", URLEncoder.encode(TEXT, "UTF-8"), "actionUrl", URL, "topName", URLEncoder.encode(TOP, "UTF-8"));
    }

    @Test
    public void messagePostsNoticeThatOpensIntroWithDecodedTitle() throws Exception {
        List<Notification> posted = receiveFull();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(str(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(TEXT, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tapOf(n);
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(URL, tap.getStringExtra("pushUrl"));
        assertEquals(TOP, tap.getStringExtra("pushTitle"));
    }

    @Test
    public void messageLackingAFieldPostsNothing() throws Exception {
        assertTrue(receive("actionUrl", URL, "topName", "t").isEmpty());
        assertTrue(receive("title", "t", "topName", "t").isEmpty());
        assertTrue(receive("title", "t", "actionUrl", URL).isEmpty());
    }

    @Test
    public void tappedNoticeOpensDetailOnPushedUrl() throws Exception {
        Intent tap = tapOf(receiveFull().get(0));
        // Without a login the push goes on to the login screen.
        start(IntroActivity.class, tap);
        waitFor(() -> { advance(2000); return shadowOf(app()).peekNextStartedActivity() != null; });
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(URL, login.getStringExtra("pushUrl"));
        assertEquals(TOP, login.getStringExtra("pushTitle"));

        saveLogin();
        start(IntroActivity.class, tap);
        Intent main = awaitStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(URL, main.getStringExtra("pushUrl"));
        assertEquals(TOP, main.getStringExtra("pushTitle"));
        start(MainActivity.class, main);
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(URL, detail.getStringExtra("url"));
        assertEquals(TOP, detail.getStringExtra("title"));
        assertEquals("Y", detail.getStringExtra("pushYn"));
        DetailActivity d = start(DetailActivity.class, detail);
        assertEquals("https://expense.example" + URL + "&user_id=" + USER
                + "&transfer_type=alive&user_gubun=1&company_gubun=1000",
                shadowOf(DetailActivity.detailWebView).getLastLoadedUrl());
        assertEquals(TOP, ((TextView) d.findViewById(R.id.titleTxt)).getText().toString());
    }

    @Test
    public void refreshedTokenIsStoredAndSentAtNextRegistration() {
        prefs().putRegId("old-push-id");
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs().getRegId());
        saveLogin();
        start(IntroActivity.class, new Intent(app(), IntroActivity.class));
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals(token, server.pushIdOf(USER));
    }
}

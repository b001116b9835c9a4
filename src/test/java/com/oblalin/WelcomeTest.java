/*
 * Starts the welcome screen under Robolectric, advances the main looper past its wait, follows the
 * started activity to the home screen and checks the tab bar and the consumer flag.
 */
package com.oblalin;

import android.os.Looper;
import android.widget.TabWidget;

import com.oblalin.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeTest extends AppTestCase {

    /** J1 and J3: a first start lands on the home screen's four tabs as a visitor. */
    @Test
    public void firstStartReachesHomeAsVisitor() throws Exception {
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        // Advancing the looper by 2000 ms runs the posts delayed up to then, so the welcome screen
        // can start its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        HomeActivity home = next(welcome, HomeActivity.class);
        settle();
        TabWidget tabs = (TabWidget) home.findViewById(android.R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        // The labels are compared in tab order, so reordering tabs fails this.
        assertEquals("[TA, 发现, 消息, 我]", texts(tabs).toString());
        assertTrue(Values.isConsumerType);
    }
}

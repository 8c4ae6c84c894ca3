/*
 * Tests the chalk-mark history screen, which is drawn with Compose, by reading its semantics tree
 * instead of its views. Marks are posted to the test server with a minutes-ago offset before
 * sign-in. shownWhen then polls the tree, idling the main looper each time, until the expected
 * texts appear. card finds a plate's three consecutive texts and scrolls down between attempts,
 * since older marks sit lower in the list. click finds a clickable node by content description and
 * calls its click action directly, and root locates the Compose host view that exposes both trees.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreviousChalkMarksActivityTest {

    /**
     * Minutes in a day, 1440, because markByOfficer1 and weekday take their offsets in minutes.
     */
    private static final int DAY = 24 * 60;

    @Test
    public void officersMarksAreListedWithTheirDayAndTimeAndRefreshShowsNewOnes() throws Exception {
        String today = TicketRun.newPlate();
        String yesterday = TicketRun.newPlate();
        String threeDaysAgo = TicketRun.newPlate();
        String aYearAgo = TicketRun.newPlate();
        markByOfficer1(today, 0);
        markByOfficer1(yesterday, DAY);
        markByOfficer1(threeDaysAgo, 3 * DAY);
        markByOfficer1(aYearAgo, 365 * DAY);
        TicketRun.device();
        UiRun.signIn();
        PreviousChalkMarksActivity screen = UiRun.open(PreviousChalkMarksActivity.class, new Intent(app(), PreviousChalkMarksActivity.class));

        // Waiting for the newest plate's card first makes sure the list has loaded before any card
        // is read.
        List<String> shown = shownWhen(screen, texts -> texts.contains(today + " (CA)"));
        assertTrue(shown.contains(app().getString(R.string.title_activity_previous_chalk_marks)));
        // A card's second text is the relative day and a 12-hour time, so a mark made minutes ago
        // reads as Today.
        assertTrue(card(screen, today)[1].matches("Today at \\d\\d:\\d\\d [AP]M"));
        assertEquals("250 Main St", card(screen, today)[2]);
        assertTrue(card(screen, yesterday)[1].matches("Yesterday at \\d\\d:\\d\\d [AP]M"));
        // A mark older than yesterday shows its weekday name, and weekday computes that name from
        // the same offset.
        assertTrue(card(screen, threeDaysAgo)[1].startsWith(weekday(3 * DAY) + " at "));
        String yearOld = card(screen, aYearAgo)[1];
        assertTrue(yearOld, yearOld.startsWith(weekday(365 * DAY) + " at "));

        String later = TicketRun.newPlate();
        markByOfficer1(later, 0);
        // The later mark was posted after the screen loaded, so it appears only after Refresh
        // fetches the list again.
        click(screen, "Refresh");
        assertTrue(card(screen, later)[1].startsWith("Today at "));

        // With null, the first clickable node that has no content description is tapped, which
        // here is the menu icon.
        click(screen, null); // the menu icon goes back
        assertTrue(screen.isFinishing());
    }

    @Test
    public void officerWithNoChalkMarksSeesNoEntriesFound() {
        TicketRun.device();
        UiRun.grantPermissions();
        // Signs in as a different officer, one with no marks, instead of the default user.
        UiRun.typeAndLogin(UiRun.startLogin(), "officer4", "sample321");
        UiRun.nextActivity();
        PreviousChalkMarksActivity screen = UiRun.open(PreviousChalkMarksActivity.class, new Intent(app(), PreviousChalkMarksActivity.class));
        shownWhen(screen, texts -> texts.contains(app().getString(R.string.no_entries_found)));
    }

    /** A chalk mark officer1 made on the plate (CA), minutes ago, at 250 Main St. */
    private static void markByOfficer1(String plate, int minutesAgo) throws Exception {
        // The JSON is built by concatenation, so the plate must contain no quote. minutes_ago sets
        // how far back the mark is dated.
        Standin.post("chalk_marks", "{\"lpn\": \"" + plate + "\", \"state_id\": 5, \"time_limit_id\": \"1\", \"user_id\": 1201, \"minutes_ago\": "
                + minutesAgo + ", \"address_number\": \"250\", \"address_street_id\": \"11\"}");
    }

    private static String weekday(int minutesAgo) {
        // The offset is multiplied as a long. A year is 365 × 1440 = 525,600 minutes, or
        // 31,536,000,000 ms, which is beyond the int limit of about 2.1 billion.
        return new SimpleDateFormat("EEEE", Locale.US).format(new Date(System.currentTimeMillis() - minutesAgo * 60_000L));
    }

    /** The plate's card ("LPN (ST)", when, where), scrolling the list down to it (newest marks come first). */
    private static String[] card(Activity screen, String plate) {
        // Returning null makes waitFor try again, so each miss scrolls once more before the next
        // look.
        return UiRun.waitFor(() -> {
            List<String> texts = shownWhen(screen, t -> true);
            int at = texts.indexOf(plate + " (CA)");
            // The check at + 2 < size makes sure the day and place texts after the plate are on
            // screen too, not just the plate.
            if (at >= 0 && at + 2 < texts.size()) return new String[]{texts.get(at), texts.get(at + 1), texts.get(at + 2)};
            scroll(root(screen).getSemanticsOwner().getRootSemanticsNode());
            return null;
        });
    }

    /** Scrolls the first scrollable element one screen down. */
    private static boolean scroll(SemanticsNode node) {
        AccessibilityAction<Function2<Float, Float, Boolean>> scrollBy =
                SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsActions.INSTANCE.getScrollBy());
        // The first node with a scroll-by action is scrolled 0 pixels across and 600 down. Its
        // result ends the search.
        if (scrollBy != null) return scrollBy.getAction().invoke(0f, 600f);
        // The search is depth first: children are tried in order, and the first one that scrolls
        // stops the walk.
        for (SemanticsNode child : node.getChildren()) if (scroll(child)) return true;
        return false;
    }

    /** The texts on screen (Compose semantics, in order) once they satisfy the test; frames run meanwhile (bounded). */
    private static List<String> shownWhen(Activity screen, java.util.function.Predicate<List<String>> test) {
        List<String> shown = UiRun.waitFor(() -> {
            // Idling 50 ms per poll lets Compose recompose and pending loads finish before the
            // tree is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<String> texts = new ArrayList<>();
            // The unmerged tree keeps each text on its own node, so a card's plate, day and place
            // come out as separate items in screen order.
            collect(root(screen).getSemanticsOwner().getUnmergedRootSemanticsNode(), texts);
            return test.test(texts) ? texts : null;
        });
        // waitFor gives null once its bound runs out, and that null becomes this failure.
        assertTrue("screen never showed what was expected", shown != null);
        return shown;
    }

    private static void collect(SemanticsNode node, List<String> texts) {
        List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        // A node can hold several text parts, and each is added in order.
        if (text != null) for (AnnotatedString t : text) texts.add(t.getText());
        for (SemanticsNode child : node.getChildren()) collect(child, texts);
    }

    /** Taps the clickable element with that content description (null: the one without any). */
    private static void click(Activity screen, String description) {
        SemanticsNode button = clickable(root(screen).getSemanticsOwner().getRootSemanticsNode(), description);
        AccessibilityAction<Function0<Boolean>> onClick = SemanticsConfigurationKt.getOrNull(button.getConfig(), SemanticsActions.INSTANCE.getOnClick());
        onClick.getAction().invoke();
        // Idling after the click lets the work it starts, such as a refresh, run before the caller
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static SemanticsNode clickable(SemanticsNode node, String description) {
        List<String> described = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getContentDescription());
        // With a null description, a node matches only if it has no content description at all.
        // Otherwise its description list must contain the string.
        if (SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsActions.INSTANCE.getOnClick()) != null
                && (description == null ? described == null : described != null && described.contains(description))) {
            return node;
        }
        for (SemanticsNode child : node.getChildren()) {
            // The search is depth first, so the first match in tree order wins. It returns null if
            // nothing matches.
            SemanticsNode found = clickable(child, description);
            if (found != null) return found;
        }
        return null;
    }

    private static ViewRootForTest root(Activity screen) {
        // The Compose host sits somewhere below the decor view, so the view tree is searched for
        // it.
        return find(screen.getWindow().getDecorView());
    }

    private static ViewRootForTest find(View view) {
        // Searches view groups depth first, and returns null when no view in the tree hosts
        // Compose.
        if (view instanceof ViewRootForTest) return (ViewRootForTest) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewRootForTest found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

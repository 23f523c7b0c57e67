/*
 * Checks that HelpActivity chooses its content from the launch intent. Without extras it shows the
 * frequently asked questions and none of the numbered steps. With the boolean extra tutorial set
 * to true, it shows the steps, beginning with step 1 and including the practice step.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test public void opensOnFaqSectionsOrOnTheTutorial() {
        HelpActivity faq = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String faqText = Screens.all(faq.getWindow().getDecorView());
        assertTrue(faqText, faqText.contains("Domande frequenti"));
        assertTrue(faqText.contains("Chi riceve gli avvisi?"));
        assertFalse(faqText.contains("1. Prepara la protezione"));

        // The extra is the only difference from the first launch, so the two checks together show
        // it alone switches the content.
        Intent tutorial = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("tutorial", true);
        HelpActivity steps = Robolectric.buildActivity(HelpActivity.class, tutorial).setup().get();
        String stepsText = Screens.all(steps.getWindow().getDecorView());
        assertTrue(stepsText, stepsText.contains("1. Prepara la protezione"));
        assertTrue(stepsText.contains("Esercitati"));
    }
}

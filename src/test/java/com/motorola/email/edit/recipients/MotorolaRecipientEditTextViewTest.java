/*
 * Runs the recipient field through two rounds of typing a prefix, publishing one suggestion and
 * picking it, then checks that the field holds a single chip for that address. The adapter and the
 * view share the suggestions: publishSuggestions feeds the adapter, and submitItemAtPosition turns
 * the text typed at the cursor into the picked entry.
 */
package com.motorola.email.edit.recipients;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.ex.chips.RecipientEditTextView.RecipientChip;
import com.android.ex.chips.RecipientEntry;
import com.motorola.email.provider.MotorolaBaseRecipientAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

/** A picked suggestion replaces the typed text with a chip; picking the same address again keeps one chip. */
@RunWith(RobolectricTestRunner.class)
public class MotorolaRecipientEditTextViewTest {

    @Test
    public void pickedSuggestionBecomesOneChip() {
        Context context = RuntimeEnvironment.getApplication();
        // An anonymous subclass of the real adapter; only getDefaultResourceForGal is replaced,
        // returning 0.
        MotorolaBaseRecipientAdapter adapter = new MotorolaBaseRecipientAdapter(context) {
            @Override
            protected int getDefaultResourceForGal() {
                return 0;
            }
        };
        RecipientEntry bob = RecipientEntry.constructTopLevelEntry("Bob", "bob@example.com", 0, null,
                -3L, 0L, null);
        MotorolaBaseRecipientAdapter.SuggestionsResult suggestions =
                new MotorolaBaseRecipientAdapter.SuggestionsResult(new LinkedHashMap<>(),
                        Arrays.asList(bob), new HashSet<String>());
        MotorolaRecipientEditTextView view = new MotorolaRecipientEditTextView(context, null);
        view.setAdapter(adapter);

        // The second round types "b" after the first chip; picking bob again must not add a second
        // chip.
        for (String typed : new String[] { "bo", "b" }) {
            view.append(typed);
            // Moves the cursor to the end so the replacement covers the text typed in this round.
            view.setSelection(view.length());
            adapter.publishSuggestions(suggestions);
            view.submitItemAtPosition(0);
        }

        RecipientChip[] chips = view.getChips();
        assertEquals(1, chips.length);
        assertEquals("bob@example.com", chips[0].getEntry().getDestination());
        assertEquals("Bob <bob@example.com>, ", view.getText().toString());
    }
}

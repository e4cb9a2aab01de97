/*
 * Robolectric tests for assigning ringtones to contacts. Picking an audio document copies it and
 * stores a FileProvider Uri on the contact, while choosing from the media list stores a MediaStore
 * Uri. The adapters are checked to keep a single selection and to keep recycled rows free of old
 * numbers. setUp installs a fake contacts provider with two contacts and runs AsyncTask work
 * inline, and row lays the list out so view holders exist. Package-level helpers build a contact
 * list and check row rebinding for either contact adapter.
 */
package com.dravilix.calltalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravilix.calltalk.contactringtone.ui.ContactRingtoneScreen;
import com.dravilix.calltalk.contactringtone.ui.RingtoneListScreen;
import com.dravilix.calltalk.contacts.adapter.ContactAdapter;
import com.dravilix.calltalk.contacts.adapter.RingtoneAdapter;
import com.dravilix.calltalk.model.Contact;
import com.dravilix.calltalk.model.RingtoneInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Contact ringtones. */
@RunWith(RobolectricTestRunner.class)
public class ContactRingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeContactsProvider contacts;

    @Before
    public void setUp() {
        // Contact loading by AsyncTask runs on the calling thread, so lists are filled by the time
        // the test reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        contacts = FakeContactsProvider.install();
        contacts.add("1", "Alice", "+12125550100");
        // Bob is expected at adapter position 1, after Alice.
        contacts.add("2", "Bob", "+12125550111");
    }

    private static RecyclerView.ViewHolder row(Activity screen, int position) {
        // Runs posted adapter updates before the list is laid out.
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.recycler_list);
        // Without a measure and layout, the RecyclerView creates no view holders and
        // findViewHolderForAdapterPosition returns null; 1080 by 1920 gives room for the rows used
        // here.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void pickedAudioBecomesTheContactsRingtone() throws Exception {
        ContactRingtoneScreen screen = Robolectric.buildActivity(ContactRingtoneScreen.class).setup().visible().get();
        RecyclerView.ViewHolder bob = row(screen, 1);
        assertEquals("Bob", ((TextView) bob.itemView.findViewById(R.id.textview_contact_name)).getText().toString());

        // Editing Bob's row must launch a document picker with request code 830.
        bob.itemView.findViewById(R.id.tv_edit).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(830, picker.requestCode);

        File picked = new File(app.getCacheDir(), "tone.mp3");
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8};
        // Eight known bytes let the test compare the copy byte for byte.
        Files.write(picked.toPath(), bytes);
        // Delivers the picked file as a file Uri, as the picker would return a document Uri.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowLooper.idleMainLooper();

        // The contact's stored ringtone is a Uri under the app's FileProvider authority, and its
        // last segment names the copy kept in CallStateHolder.RECORD_PATH.
        Uri ringtone = Uri.parse(contacts.row("2").ringtone);
        assertEquals(app.getPackageName() + ".FileProvider", ringtone.getAuthority());
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(
                new File(CallStateHolder.RECORD_PATH, ringtone.getLastPathSegment()).toPath())));
        // Only the edited contact changes.
        assertNull(contacts.row("1").ringtone);
    }

    private RingtoneListScreen ringtoneList() {
        FakeMediaProvider media = FakeMediaProvider.install();
        // Two audio rows, ids 11 and 12, with durations 30000 and 45000; Evening, id 12, is
        // expected at position 1.
        media.addAudio(11, "Band", "Morning", 30000);
        media.addAudio(12, "Band", "Evening", 45000);
        // Opens the list for Alice, whose id 1 is where the choice is saved.
        Intent intent = new Intent(app, RingtoneListScreen.class).putExtra("contact_id", "1").putExtra("contact_name", "Alice");
        return Robolectric.buildActivity(RingtoneListScreen.class, intent).setup().visible().get();
    }

    @Test
    public void ringtoneListSavesTheChosenAudioForTheContact() {
        RingtoneListScreen screen = ringtoneList();
        RecyclerView.ViewHolder evening = row(screen, 1);
        assertEquals("Evening", ((TextView) evening.itemView.findViewById(R.id.row_title)).getText().toString());
        ((CheckBox) evening.itemView.findViewById(R.id.selectionCheckbox)).setChecked(true);
        // onDone is called with a null view, as the test expects it not to need one.
        screen.onDone(null);
        // The saved ringtone is the external MediaStore audio Uri with the chosen id appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 12).toString(),
                contacts.row("1").ringtone);
    }

    @Test
    public void ringtoneListWithNoneChosenWritesNothing() {
        RingtoneListScreen screen = ringtoneList();
        screen.onDone(null);
        assertNull(contacts.row("1").ringtone);
        // With nothing chosen, the screen still finishes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anyCheckChangeSelectsThatRowAlone() {
        ArrayList<RingtoneInfo> tones = new ArrayList<>(Arrays.asList(
                new RingtoneInfo("a", "One", "content://media/1", "1", 1000),
                new RingtoneInfo("a", "Two", "content://media/2", "2", 2000)));
        RingtoneAdapter adapter = new RingtoneAdapter(app, tones);
        android.widget.FrameLayout parent = new android.widget.FrameLayout(app);
        RingtoneAdapter.ViewHolder first = adapter.onCreateViewHolder(parent, 0);
        RingtoneAdapter.ViewHolder second = adapter.onCreateViewHolder(parent, 0);
        // Both rows are bound first, so the checkbox changes below are made on bound rows.
        adapter.onBindViewHolder(first, 0);
        adapter.onBindViewHolder(second, 1);

        ((CheckBox) second.itemView.findViewById(R.id.selectionCheckbox)).setChecked(true);
        // Checking a box selects its tone.
        assertSame(tones.get(1), adapter.getSelectedRingtone());
        ((CheckBox) first.itemView.findViewById(R.id.selectionCheckbox)).setChecked(true);
        assertSame(tones.get(0), adapter.getSelectedRingtone());
        ((CheckBox) first.itemView.findViewById(R.id.selectionCheckbox)).setChecked(false);
        assertTrue(tones.get(0).isSelected() && !tones.get(1).isSelected());

        // Rebinding a row whose box is still checked must not move the selection back to it.
        adapter.onBindViewHolder(second, 1); // the rebind that follows: its box is still checked
        assertSame(tones.get(0), adapter.getSelectedRingtone());
    }

    /** Alice (number known), Bob (number looked up), Zoe (no number), for either contact adapter. */
    static List<Contact> aliceBobAndZoe() {
        List<Contact> list = new ArrayList<>();
        // Only Alice carries a number. Bob's must come from a lookup, and Zoe, key 9, is absent
        // from the fake provider.
        for (String[] c : new String[][]{{"1", "Alice", "+12125550100"}, {"2", "Bob", null}, {"9", "Zoe", null}}) {
            Contact contact = new Contact();
            contact.setLookupKey(c[0]);
            contact.setDisplayName(c[1]);
            contact.setPhoneNumber(c[2]);
            list.add(contact);
        }
        return list;
    }

    /** A row that is rebound shows only the number of the contact it shows now. */
    static void assertRecycledRowShowsOnlyItsOwnNumber(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        TextView number = row.itemView.findViewById(R.id.textview_contact_number);
        adapter.onBindViewHolder(row, 0);
        // Binding Zoe after Alice must clear the number Alice left on the reused row.
        adapter.onBindViewHolder(row, 2); // Zoe has no number
        // Lets any posted lookup results land before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("", number.getText().toString());

        adapter.onBindViewHolder(row, 1); // Bob's number is looked up ...
        // The lookup for Bob is still pending when the row is rebound; after it completes, the row
        // must still show Alice's number, not Bob's.
        adapter.onBindViewHolder(row, 0); // ... while the row is rebound to Alice
        ShadowLooper.idleMainLooper();
        assertEquals("+12125550100", number.getText().toString());
    }

    @Test
    public void recycledRowShowsOnlyItsOwnContactsNumber() {
        ContactRingtoneScreen screen = Robolectric.buildActivity(ContactRingtoneScreen.class).setup().get();
        // Built with a created screen as context and a null third argument.
        assertRecycledRowShowsOnlyItsOwnNumber(new ContactAdapter(screen, aliceBobAndZoe(), null));
    }

    @Test
    public void contactWithAPhotoCanBeSerialized() throws Exception {
        Contact contact = aliceBobAndZoe().get(0);
        // android.net.Uri is Parcelable but not Serializable, so this round trip checks that a
        // contact carrying a photo Uri still writes and reads back with an equal Uri.
        contact.setPhotoUri(Uri.parse("content://com.android.contacts/contacts/1/photo"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(contact);
        Contact copy = (Contact) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(contact.getPhotoUri(), copy.getPhotoUri());
    }
}

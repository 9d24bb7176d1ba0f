package app.database;

import static org.junit.Assert.assertEquals;

import de.dorsatro.tordatro.models.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    private static Message message(String id, String folder, boolean unread) {
        Message m = new Message();
        m.messageId = id;
        m.folder = folder;
        m.unread = unread;
        m.subject = "Subject " + id;
        m.body = "Body " + id;
        return m;
    }

    @Test
    public void freshSchemaStoresAndCountsMessages() {
        MessageStore store = new MessageStore(RuntimeEnvironment.getApplication());
        store.open();
        store.insertMessage(message("1", "inbox", true));
        store.insertMessage(message("2", "inbox", false));
        store.insertMessage(message("3", "outbox", true));

        assertEquals(1, store.countUnread());
        assertEquals(2, store.getMessages("inbox", null).size());
        assertEquals("Subject 3", store.getMessage("3").subject);
        store.clear();
    }
}

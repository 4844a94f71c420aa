package kiwi.file.app;

import static kiwi.file.app.Support.db;
import static kiwi.file.app.Support.idle;
import static kiwi.file.app.Support.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseArray;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The database rules the history list rests on, as FirebaseUI's own array applies them. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    @Test
    public void orderByChildTiesMovesRemovalAndTimestamp() {
        db("").removeValue();
        DatabaseReference history = db("users/u9/history");
        history.child("b").child("update").setValue(5);
        history.child("a").child("update").setValue(5);
        history.child("c").child("update").setValue(1);
        history.child("d").child("title").setValue("no update");
        List<ChangeEventType> events = new ArrayList<>();
        FirebaseArray<String> array = new FirebaseArray<>(history.orderByChild("update"), DataSnapshot::getKey);
        array.addChangeEventListener(new ChangeEventListener() {
            @Override
            public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
                events.add(type);
            }

            @Override
            public void onDataChanged() {
            }

            @Override
            public void onError(DatabaseError error) {
            }
        });
        idle();
        // a missing child sorts first; equal values by key
        assertEquals(List.of("d", "c", "a", "b"), new ArrayList<>(array));

        long before = System.currentTimeMillis();
        events.clear();
        history.child("c").updateChildren(Collections.singletonMap("update", ServerValue.TIMESTAMP));
        idle();
        assertEquals(List.of("d", "a", "b", "c"), new ArrayList<>(array));
        assertEquals(List.of(ChangeEventType.MOVED, ChangeEventType.CHANGED), events);
        assertTrue((Long) read("users/u9/history/c/update") >= before);

        history.child("a").removeValue();
        idle();
        assertEquals(List.of("d", "b", "c"), new ArrayList<>(array));
        array.removeAllListeners();
    }
}

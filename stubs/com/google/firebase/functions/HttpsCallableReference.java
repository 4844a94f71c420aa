/* Stand-in for com.google.firebase.functions.HttpsCallableReference (see FirebaseFunctions). */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class HttpsCallableReference {
    static final int CHUNK_SIZE = 1048576;
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /** getfilelist8 registers rooms/<id>/files/<idf> and answers the file's chunk plan. */
    public Task<HttpsCallableResult> call(Object data) {
        // Unlike the real library, which sends the call to the named server function and completes
        // later, this stub answers only getfilelist8 itself, with a task that has already
        // finished.
        if (!"getfilelist8".equals(name)) return Tasks.forException(new Exception("no function " + name));
        Map<?, ?> request = (Map<?, ?>) data;
        String room = (String) request.get("id"), idf = (String) request.get("idf");
        long filesize = ((Number) request.get("filesize")).longValue();
        Map<String, Object> file = new HashMap<>();
        file.put("filename", request.get("filename"));
        file.put("filesize", filesize);
        file.put("mimetype", request.get("mimetype"));
        FirebaseDatabase.getInstance().getReference().child("rooms").child(room).child("files").child(idf).setValue(file);
        Map<String, Object> plan = new HashMap<>();
        plan.put("chunksize", CHUNK_SIZE);
        plan.put("chunknum", (int) ((filesize + CHUNK_SIZE - 1) / CHUNK_SIZE));
        plan.put("head", System.getProperty("kiwi.upload.head", "http://localhost:8080"));
        plan.put("path", "/" + room + "/" + idf);
        return Tasks.forResult(new HttpsCallableResult(plan));
    }
}

/*
 * Holds one history entry as the list shows it, with its database reference, and builds the
 * entry's web folder link from its key and secret.
 */
package kiwi.file.app;

import com.google.firebase.database.DatabaseReference;

public class Room{
    public String title;
    private String skey;
    public boolean owner;
    public String key;
    public final DatabaseReference reference;

    public Room(String title, String skey, boolean owner, String key, DatabaseReference reference){
        this.title = title;
        this.skey = skey;
        this.owner = owner;
        this.key = key;
        this.reference = reference;
    }

    /**
     * For example, key "aB3dE9xZ" and skey "s" give the base address followed by "aB3dE9xZ#s".
     */
    public String getUrl(){
        return "https://webfolder.example/" + key + "#" + skey;
    }

}

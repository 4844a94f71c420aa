/*
 * Lets a signed-in user create a web folder and reopen folders from their history. When a share
 * intent with files starts it, it creates a folder of type "r" at once and hands the incoming
 * intent to UpActivity. Otherwise it shows a live list from users/<uid>/history and creates
 * folders when the button is pressed. createFolder writes a new room record under rooms and then
 * the matching history entry, and makeRoom acts only after both writes succeed. The fields user,
 * mDatabase, fromfile and typeIndex are set in onCreate and read by the later callbacks.
 */
package kiwi.file.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.github.davidmoten.rx2.Bytes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kiwi.file.app.sec.Keychain;

public class MainActivity extends AppCompatActivity{
    /**
     * Alphabet of 62 characters that guid draws from.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static SecureRandom rnd = new SecureRandom();
    private DatabaseReference mDatabase;
    private RecyclerView messagesList;
    private ArrayAdapter<String> arrayAdapter;
    String roomid;
    String skey;
    Button makeButton;
    private Switch aSwitch;
    Spinner spinner;
    FirebaseUser user;
    boolean fromfile;
    Intent intent1;
    /**
     * Folder types by spinner position: typeIndex indexes this array, and createFolder sets read
     * and write from whether the chosen string contains "r" or "w", so the spinner's entries must
     * follow this order.
     */
    final String[] rw = new String[]{ "rw", "r", "w" };
    int typeIndex = 0;
    private View.OnClickListener titleClick;
    private View.OnClickListener btnClick;

    FirebaseRecyclerAdapter adapter;

    /**
     * Builds an 8-character id, each character drawn from AB by SecureRandom, which gives 62^8
     * (about 2.18×10^14) possible ids.
     */
    public static String guid(){
        StringBuilder sb = new StringBuilder(8);
        for( int i = 0; i < 8; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = FirebaseAuth.getInstance().getCurrentUser();
        // Every later step needs user.getUid(), so a signed-out start hands off to the launcher,
        // finishes and returns before any layout is set.
        if (user == null){
            Intent gotoLaunch = new Intent(this, LauncherActivity.class);
            gotoLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(gotoLaunch);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        ((TextView)findViewById(R.id.email)).setText(user.getEmail());
        ((TextView)findViewById(R.id.textView7)).setText("v2.5");
        makeButton = findViewById(R.id.button2);

        intent1 = getIntent();
        String action = intent1.getAction();
        String type = intent1.getType();
        TextView history_text = findViewById(R.id.history_text);
        // Both single and multiple shares count as launches from a file.
        fromfile = Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);

        // A single share whose first clip item carries text is turned away with a toast and the
        // activity closes, so only shared content goes on; SEND_MULTIPLE is not checked here.
        if (Intent.ACTION_SEND.equals(action) && intent1.getClipData() != null && intent1.getClipData().getItemAt(0).getText() != null) {
            toast("파일만 전송가능합니다.");
            finish();
            return;
        }

        mDatabase = FirebaseDatabase.getInstance().getReference();
        aSwitch = findViewById(R.id.switch1);
        spinner = findViewById(R.id.spinner2);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // typeIndex mirrors the spinner position and is read later by makeRoom.
                typeIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        messagesList = findViewById(R.id.messagesList);
        // On a share launch the list is never set up and a folder is made at once; adapter stays
        // null, which is why onStart and onStop check for it.
        if (fromfile)
            makeRoom(null);
        else {
            titleClick = new View.OnClickListener() {
                public void onClick(View v) {
                    // The tag is the Room that RoomHolder.bind stored on the title view.
                    Room room = (Room)v.getTag();
                    String url = room.getUrl();
                    String key = room.key;
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.setPackage("com.android.chrome");
                    try {
                        startActivity(intent2);
                    } catch (ActivityNotFoundException ex) {
                        // Chrome not installed.
                        intent2.setPackage(null);
                        startActivity(intent2);
                    }

                    // Rewriting "update" with the server timestamp moves the opened room to the
                    // top, since the list is ordered by that child.
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("update", ServerValue.TIMESTAMP);
                    mDatabase.child("users").child(user.getUid()).child("history")
                            .child(key).updateChildren(hashMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                        }
                    });

                }
            };

            btnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the history entry's own reference, so this deletes only
                    // users/<uid>/history/<key> and leaves rooms/<key> untouched.
                    DatabaseReference reference = (DatabaseReference) v.getTag();
                    reference.getRef().removeValue();
                }
            };

            messagesList.setHasFixedSize(true);

            WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            // orderByChild sorts ascending, so reversing the layout puts the largest "update", the
            // most recently used room, at the top.
            linearLayoutManager.setReverseLayout(true);
            linearLayoutManager.setStackFromEnd(true);

            messagesList.setLayoutManager(linearLayoutManager);


            Query reference = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).child("history").orderByChild("update");
            FirebaseRecyclerOptions<Room> options = new FirebaseRecyclerOptions.Builder<Room>().setQuery(reference, new SnapshotParser<Room>() {
                @Override
                public Room parseSnapshot(DataSnapshot snapshot) {
                    // Expects each history child to be a map holding title, skey and owner; owner
                    // is unboxed into Room's boolean field.
                    Map val = (HashMap)snapshot.getValue();
                    return new Room((String)val.get("title"), (String)val.get("skey"), (Boolean)val.get("owner"), snapshot.getKey(), snapshot.getRef());
                }
            }).build();
            adapter = new FirebaseRecyclerAdapter<Room, RoomHolder>(options) {
                @Override
                public RoomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message, parent, false);
                    return new RoomHolder(view);
                }

                @Override
                public void onBindViewHolder(RoomHolder holder, int position) {
                    super.onBindViewHolder(holder, position);
                }

                @Override
                protected void onBindViewHolder(RoomHolder holder, int position, Room model) {
                    // A row is shown when the switch is off, or when it is on and the user owns
                    // the room, so the switch filters the list to rooms this user created; hidden
                    // rows are collapsed rather than removed.
                    holder.bind(model, titleClick, btnClick, !aSwitch.isChecked() || model.owner);
                }


                @Override
                public void onDataChanged(){
                    // The header and the filter switch appear only when there is at least one
                    // history entry.
                    if(getItemCount() != 0) {
                        history_text.setVisibility(View.VISIBLE);
                        aSwitch.setVisibility(View.VISIBLE);
                    }
                    else{
                        history_text.setVisibility(View.GONE);
                        aSwitch.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(DatabaseError error) {
                }
            };
            messagesList.setAdapter(adapter);
            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Detaching and reattaching the same adapter makes every visible row bind
                    // again with the new switch state.
                    messagesList.setAdapter(null);
                    messagesList.setAdapter(adapter);
                }
            });
        }
    }

    /**
     * Listening follows the visible lifecycle; the null check covers the share and signed-out
     * paths, where no adapter is made.
     */
    protected void onStart() {
        super.onStart();
        if(adapter != null)
            adapter.startListening();
    }

    protected void onStop() {
        super.onStop();
        if(adapter != null)
            adapter.stopListening();
    }

    /**
     * The View argument is not read, so onCreate can pass null.
     */
    public void makeRoom(View v)  {
        // Saves the button label so doFinally can restore it.
        final String backstr = makeButton.getText().toString();
        makeButton.setText("웹폴더 생성중..");
        makeButton.setEnabled(false);
        if (fromfile) {
            // Share launches force type "r", which makes read true, so the success path below goes
            // to UpActivity.
            typeIndex = 1;
            spinner.setSelection(1);
        }
        try {
            // doFinally runs after either success or error; the callback may not run on the main
            // thread, so the button is restored through runOnUiThread. In share mode it is left
            // disabled, as the activity finishes.
            createFolder(user.getUid(), rw[typeIndex], mDatabase).doFinally(() ->  {
                if(!fromfile){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            makeButton.setText(backstr);
                            makeButton.setEnabled(true);
                        }
                    });}
            })
            .subscribe(map -> {
                skey = (String) map.get("skey");
                roomid = (String) map.get("roomid");
                    // Traced: "r" gives read true, which goes to the upload screen only when
                    // fromfile; "rw" gives read true but falls through when not fromfile; "w"
                    // gives read false and write true, so it falls through to the browser.
                    if((boolean)map.get("read") || !(boolean)map.get("write")) {
                        if (fromfile) {
                            if (fromfile) {
                                // Reusing the incoming share intent carries its extras and clip
                                // data to UpActivity, with a dataurl holding uid, roomid and skey
                                // added.
                                intent1.setClass(this, UpActivity.class);
                            } else
                                intent1 = new Intent(this, UpActivity.class);
                            intent1.putExtra("fromfile", fromfile);
                            intent1.putExtra("dataurl", "filekiwiup://up/" + user.getUid() + "/" + roomid + "/" + skey);
                            startActivity(intent1);
                            if(fromfile)
                                finish();
                            return;
                        }
                    }

                    // The secret sits after "#", in the URL fragment, which browsers do not send
                    // to the server in HTTP requests.
                    String url = "https://webfolder.example/" + roomid + "#" + skey;
                    // With write set the folder opens directly; otherwise, as with "r", the link
                    // is URL-encoded into the login page's url parameter.
                    if((boolean)map.get("write"))
                        toast("생성된 웹폴더로 이동합니다.");
                    else {
                        toast("웹에서 로그인 완료후 웹폴더로 이동합니다.");
                        url = "https://webfolder.example/login.html?url=" + Uri.encode(url);
                    }
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.setPackage("com.android.chrome");
                    try {
                        startActivity(intent2);
                    } catch (ActivityNotFoundException ex) {
                        // Chrome not installed.
                        intent2.setPackage(null);
                        startActivity(intent2);
                    }
            }, (error) -> {
                // An error whose message is "cancel" passes silently, and any other shows a retry
                // toast; a share launch finishes either way.
                if(!error.getMessage().equals("cancel"))
                    toast("실행중 오류가 발생했습니다. 다시 시도해주세요.");
                if (fromfile)
                    finish();
            });

        } catch (NoSuchAlgorithmException e) {
            // Thrown while createFolder builds its chain, before anything subscribes.
            FirebaseCrashlytics.getInstance().recordException(e);
            toast("웹폴더 생성중 오류가 발생했습니다. 인터넷 연결을 확인후 다시 시도해주세요.");
        }
    }

    /**
     * Returns a Single that creates the room and its history entry and emits the room's info map,
     * with roomid and skey added.
     */
    public static Single<HashMap> createFolder(String uid, String rw, DatabaseReference mDatabase) throws NoSuchAlgorithmException {

        Keychain keychain = new Keychain();
        // skey is the base64 form of keychain.rawSecret; this plain string goes into the history
        // entry and the result, while the room's "ske" field gets the output of encryptStream over
        // these bytes.
        String skey = Keychain.arrayToB64(keychain.rawSecret);
        String roomId = MainActivity.guid();
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence +1: March 5 gives "3/5-WebFolder".
        String title = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DATE) + "-WebFolder";

        // Bytes.collect joins the byte[] chunks emitted by encryptStream into one byte array.
        return  Bytes.collect(keychain.encryptStream(Flowable.just(skey.getBytes())))
                .flatMap(encskey -> Single.just(new Object[]{skey, roomId, title, Keychain.arrayToB64(encskey), keychain}))
                .map(o -> {
                    HashMap<String, Object> map = new HashMap<>();
                    HashMap<String, Object> roominfo = new HashMap<>();
                    roominfo.put("ver", 2);
                    roominfo.put("ua", "android");
                    roominfo.put("ref", "androidapp");
                    roominfo.put("ske", o[3]);
                    roominfo.put("title", o[2]);
                    // For example "r" stores read true and write false.
                    roominfo.put("read", rw.indexOf("r") >= 0);
                    roominfo.put("write", rw.indexOf("w") >= 0);
                    // ServerValue.TIMESTAMP is a placeholder that the database replaces with
                    // server time when it writes.
                    roominfo.put("time", ServerValue.TIMESTAMP);
                    map.put("uid", uid);
                    map.put("info", roominfo);
                    return map;
                }).flatMap(map -> Single.create(source -> {
                    mDatabase.child("rooms").child(roomId).setValue(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            source.onSuccess(map.get("info"));
                        }
                    }).addOnFailureListener(source::onError);
                }).flatMap(s -> Single.<HashMap>create(source -> {
                    HashMap<String, Object> te = new HashMap<>();
                    te.put("skey", skey);
                    HashMap<String,Object> info = (HashMap)map.get("info");
                    te.put("title", info.get("title"));
                    te.put("update", ServerValue.TIMESTAMP);
                    te.put("owner", true);
                    mDatabase.child("users").child(uid).child("history")
                        .child(roomId).updateChildren(te).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Adding roomid and skey lets makeRoom read read, write, roomid
                                // and skey from a single map.
                                info.put("roomid", roomId);
                                info.put("skey", skey);
                                source.onSuccess(info);
                            }
                        }).addOnFailureListener(source::onError);
                })));
    }

    /**
     * Posts to the UI thread, so Rx callbacks on any thread can call it.
     */
    private void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void help(View view){
        // Opens the help page with whichever app handles VIEW for the link.
        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://about.webfolder.example/24"));
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent2);
    }

    public void openWeb(View view){
        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://webfolder.example/"));
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tries the named browser package first and falls back to any handler, as titleClick and
        // makeRoom do.
        intent2.setPackage("com.android.chrome");
        try {
            startActivity(intent2);
        } catch (ActivityNotFoundException ex) {
            intent2.setPackage(null);
            startActivity(intent2);
        }
    }

    public void logout(View view){
        // After sign-out, the next onCreate finds no user and goes to LauncherActivity.
        FirebaseAuth.getInstance().signOut();
        finish();
    }

}

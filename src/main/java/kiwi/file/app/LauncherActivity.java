/*
 * Entry screen that decides where the user goes next. A VIEW intent opens its "url" extra in
 * Chrome and starts the Play in-app review flow, closing the activity once that flow completes or
 * cannot start. Otherwise a signed-in Firebase user goes straight to MainActivity; a signed-out
 * user gets a non-cancellable dialog that either launches FirebaseUI sign-in, whose result comes
 * back through onActivityResult, or sends them to the web login page.
 */
package kiwi.file.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;
import java.util.List;

public class LauncherActivity extends AppCompatActivity {
    private static final String TAG = "LauncherActivity";
    /**
     * Request code matched in onActivityResult to recognise the sign-in result.
     */
    private static final int RC_SIGN_IN = 123;
    private static final int SESSION_ID = 96375;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows a progress layout while the review flow, the dialog or the redirect is pending.
        setContentView(R.layout.progress);


        Intent it = getIntent();
        // This branch returns early, so analytics is not initialised on this path.
        if (Intent.ACTION_VIEW.equals(it.getAction())) {
            final ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            // The listener fires asynchronously, so the link below is opened without waiting for
            // the review request.
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                        task2.isSuccessful();
                        finish();
                    });
                } else {
                    // If the review info cannot be obtained, the activity simply closes.
                    finish();
                }
            });
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(it.getStringExtra("url")));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            startActivity(intent);
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Log.d("dd","lauch1");
        // A cached Firebase user skips the dialog entirely.
        if(user!=null) {
            Log.d("dd","lauch2");
            gotoMain();
        } else {
            Log.d("dd","lauch3");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("\ud30c\uc77c\ud0a4\uc704\uc571\uc740 \ub85c\uadf8\uc778\ud6c4 \uc0ac\uc6a9\uac00\ub2a5\ud569\ub2c8\ub2e4. ");
            builder.setMessage("\ud30c\uc77c\ud0a4\uc704 \ubaa8\ubc14\uc77c \uc571\uc740 \ub85c\uadf8\uc778\ud6c4 \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.\n\uc544\uc9c1 \uc5c6\ub2e4\uba74 fileshare.example \uc6f9\ud398\uc774\uc9c0\uc5d0\uc11c \uac00\uc785\ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.\nfileshare.example\uc5d0 \uc544\uc774\ub514\uac00 \uc788\uc73c\uc2e0\uac00\uc694?")
                .setCancelable(false)
                .setPositiveButton("\uc788\uc5b4\uc694", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        // Closes the dialog before the sign-in screen is launched.
                        dialog.cancel();
                        // Email sign-in refuses new accounts and asks for no name, so only
                        // existing accounts can log in by email; Google is offered as a second
                        // provider.
                        List<AuthUI.IdpConfig> providers = Arrays.asList(
                                // Email build
                                new AuthUI.IdpConfig.EmailBuilder().setAllowNewAccounts(false).setRequireName(false).build(),
                                // Google build
                                new AuthUI.IdpConfig.GoogleBuilder().build()
                        );

                        // Create and launch sign-in intent
                        startActivityForResult(
                                AuthUI.getInstance()
                                        .createSignInIntentBuilder()
                                        .setAvailableProviders(providers)
                                        .setIsSmartLockEnabled(false)
                                        .setLogo(R.drawable.ic_launcher_foreground)
                                        .build(),
                                RC_SIGN_IN);
                    }
                }).setNegativeButton("\uc544\uc9c1 \uc5c6\uc5b4\uc694", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fileshare.example/login.html"));
                        // Opens the login page in a new task, clearing any existing task for it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setPackage("com.android.chrome");
                        try {
                            // finish() comes first so the launcher is gone once the browser
                            // returns; the Activity can still start the intent while finishing.
                            finish();
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // If Chrome is missing, clearing the package lets any app that handles
                            // the VIEW intent open the page.
                            intent.setPackage(null);
                            finish();
                            startActivity(intent);
                        }
                        dialog.dismiss();
                    }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }


        // Reached on both the signed-in and dialog paths, after gotoMain or the dialog has been
        // started.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the superclass call above.
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Only RESULT_OK proceeds; a cancelled or failed sign-in shows a toast and leaves the
            // activity open, with the dialog already closed.
            if (resultCode == RESULT_OK) {
                gotoMain();
            } else {
                toast("\ub85c\uadf8\uc778\uc5d0 \ubb38\uc81c\uac00 \uc788\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.");
            }
        }
    }

    private void gotoMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clear-task flags make MainActivity the only activity in its task, so Back does not
        // return to this launcher.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }
}

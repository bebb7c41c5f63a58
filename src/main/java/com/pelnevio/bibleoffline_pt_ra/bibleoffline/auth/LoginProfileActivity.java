/*
 * Shows and edits the signed-in user's profile. onCreate reads the theme mode and the
 * remote-config campaign settings, then loadProfile pulls name, email and photo from the current
 * Firebase user and builds a three-field form through setupForm. Tapping the photo area opens an
 * image picker, and the chosen image goes to MyUploadService. The service's local broadcast,
 * received only while the activity is started, feeds updateProfileFromIntent, which sets the new
 * photo URI and reloads the profile. Saving pushes a changed display name to Firebase Auth and to
 * the users node, and a matching campaign code marks the user as professor in preferences and in
 * two databases.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth;

import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CircleTransform;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.services.MyDownloadService;
import com.pelnevio.bibleoffline_pt_ra.android.services.MyUploadService;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import me.riddhimanadib.formmaster.model.FormElementTextEmail;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginProfileActivity extends AppCompatActivity
{
    /**
     * Bundle keys under which onSaveInstanceState keeps pendingFileUri and downloadUrl, so
     * onCreate can read them back after the activity is recreated.
     */
    private static final String KEY_FILE_URI = "key_file_uri";

    private static final String KEY_DOWNLOAD_URL = "key_download_url";
    /**
     * Preferences file "Options", opened in onCreate; it supplies the theme mode and receives the
     * professor flags written by the form listener.
     */
    private SharedPreferences preferences;
    /**
     * One editor, created in onCreate and reused; the form listener writes through it with a
     * synchronous commit.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Told through dataChanged after the professor flags are committed, so the system can schedule
     * a backup of the changed preferences.
     */
    private BackupManager backupManager;

    CoordinatorLayout coordinatorLayout;

    RelativeLayout photoEditLayout;
    ImageView profileImage;
    private RecyclerView recyclerView;

    private Button saveButton;

    /**
     * Built in setupForm; its elements are looked up by tag: 1 is the name, 3 the email, 4 the
     * campaign code.
     */
    private me.riddhimanadib.formmaster.FormBuilder formAdapter;
    /**
     * Root of the default database; user records live under users/<uid>.
     */
    private DatabaseReference database;



    FirebaseStorage storage;
    /**
     * Theme mode from preference "modo", 0 by default. 0 selects the light toolbar colouring, and
     * values of 1 or more choose a theme through ThemeHelper.
     */
    Integer mode;
    /**
     * Image picked by the user, set in onActivityResult and read by uploadPhoto.
     */
    private Uri selectedFileUri;
    /**
     * Set from an upload broadcast or from the launch intent, and saved across recreation;
     * updateProfileFromIntent uses it as the new profile photo.
     */
    private Uri downloadUrl = null;
    private Uri pendingFileUri = null;


    /**
     * Created lazily by the first showProgress call and reused afterwards.
     */
    private ProgressDialog progressDialog;

    /**
     * Built in onCreate and registered only between onStart and onStop, so broadcasts that arrive
     * while the activity is stopped are not seen here.
     */
    private BroadcastReceiver receiver;
    /**
     * Name last loaded or saved. The save button compares against it to decide whether anything
     * changed; loadProfile turns an empty or null name into a single space.
     */
    String displayName;
    String email;
    /**
     * Last name-change request built by the save button.
     */
    UserProfileChangeRequest profileChangeRequest;

    // Código para dar acesso às ações para fazer upload de imagem do usuário.
    private void openImagePicker() {
        // ACTION_GET_CONTENT with an image MIME filter lets any app that offers images answer;
        // request code 71 is matched again in onActivityResult.
        Intent imageSelectionIntent = new Intent();
        imageSelectionIntent.setType("image/*");
        imageSelectionIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(imageSelectionIntent, "Select Picture"), 71);
    }


    /**
     * Defaults that onCreate overrides from remote config: the code list only when the remote
     * string is non-empty, the enabled flag always.
     */
    Boolean campaignEnabled = true;
    /**
     * Comma-separated list. A typed code counts only if it equals one whole entry exactly, case
     * included.
     */
    String professorCodes = "professor,aluno,icfanalia,icfaparecida,icfavelino,icfbarueri,icfbutanta,icfcapao,icfcurimata,icffeira,icfguaianases,icfguarulhos,icfibitinga,icfibiuna,icfigarassucentro,icfigarassulot,icfelba,icfmanaus,icfpenha,icfponte,icfsandre,icfsantos,icfsbc,icfteresina,icfvila";

    // Abaixo segue as funções que vão dar acesso ao serviço de upload
    private void dismissProgress() {
        // Guard so a broadcast that arrives before any upload started, or after the dialog was
        // closed, does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Takes the uploaded file's download URL from a broadcast or launch intent and writes it as
     * the user's photo URI. On success it calls loadProfile, so the image and form are rebuilt
     * from the updated user.
     */
    private void updateProfileFromIntent(@NonNull Intent intent) {
        // Both extras are kept in fields so that onSaveInstanceState can persist them.
        downloadUrl = intent.getParcelableExtra("extra_download_url");
        pendingFileUri = intent.getParcelableExtra("extra_file_uri");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        UserProfileChangeRequest.Builder _profileChangeRequest = new UserProfileChangeRequest.Builder();
        // Only the photo is set on the builder, so the display name is left untouched.
        _profileChangeRequest.setPhotoUri(downloadUrl);

        // Send profile update to the user

        Task<Void> profileUpdateTask = user.updateProfile(_profileChangeRequest.build());
        profileUpdateTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Successfully updated profile
                    Log.d("PROFILE", "User profile updated.");
                    // loadProfile also runs setupForm again, which creates a new FormBuilder on
                    // the same RecyclerView.
                    loadProfile();
                }
            }
        });

    }

    /**
     * Builds the form from the given name and email and wires the save button; loadProfile calls
     * it on every profile reload.
     */
    private void setupForm(final String displayName, final String email) {
        recyclerView = findViewById(R.id.recyclerView);
        saveButton = findViewById(R.id.salvar);

        formAdapter = new me.riddhimanadib.formmaster.FormBuilder(this, recyclerView, new me.riddhimanadib.formmaster.listener.OnFormElementValueChangedListener() {


            @Override
            public void onValueChanged(me.riddhimanadib.formmaster.model.BaseFormElement aFormElement) {

                // The tags set below route events here: 3 is the email field and 4 the campaign
                // code. Name edits (tag 1) are ignored and read only on save.
                switch (aFormElement.getTag()) {

                    // Email is read-only in effect: any edit hides the keyboard, shows an error
                    // and restores the loaded address, then refreshView redraws the form.
                    case 3:// trecho para quando clica no email
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        showSnackbar(R.string.email_error);
                        aFormElement.setValue(email);
                        formAdapter.refreshView();
                        break;
                    case 4:
                        // The code is checked again on every value change. With a list "x,yz",
                        // typing "y" does nothing and "yz" matches, so the steps below can repeat
                        // whenever a matching value is entered again.
                        if (campaignEnabled) {
                            Log.v("sal", "2");
                            String campaignCode = formAdapter.getFormElement(4).getValue();
                            if (campaignCode.length() > 0) {
                                Log.v("sal", "3");
                                if (Arrays.asList(professorCodes.split(",")).contains(campaignCode)) {
                                    Log.v("sal", "4");

                                    View viewz = getCurrentFocus();
                                    if (viewz != null) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(viewz.getWindowToken(), 0);
                                    }

                                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                    // The flag and the uid are committed synchronously, and only
                                    // then is the backup manager told the data changed.
                                    preferencesEditor.putBoolean("sal_professor", true);
                                    preferencesEditor.putString("sal_professor_key", user.getUid());
                                    preferencesEditor.commit();
                                    //faz o backup do usuário
                                    backupManager.dataChanged();

                                    showSnackbar(R.string.profile_prof_snack);
                                    Map<String, Object> campaignUpdate = new HashMap<>();
                                    campaignUpdate.put("professor", true);
                                    // Marks the user as professor in the default database;
                                    // saveProfessorCode writes the flag together with the code to
                                    // a second database.
                                    database.child("users").child(user.getUid()).updateChildren(campaignUpdate);
                                    saveProfessorCode(campaignCode);
                                }
                            }

                            break;
                        }
                }
            }
        });

        // These tags must match the switch above and the getFormElement calls: 1 name, 3 email, 4
        // code.
        FormElementTextSingleLine nome = FormElementTextSingleLine.createInstance().setTitle(getString(R.string.profile_nome)).setValue(displayName).setTag(1);
        FormElementTextEmail email_ = FormElementTextEmail.createInstance().setTitle("E-mail").setValue(email).setTag(3);

        FormElementTextSingleLine codigo = FormElementTextSingleLine.createInstance().setTitle(getString(R.string.profile_code)).setHint(getString(R.string.profile_code_hint)).setTag(4);



        List<me.riddhimanadib.formmaster.model.BaseFormElement> items = new ArrayList<>();
        items.add(nome);
        items.add(email_);
        items.add(codigo);

        formAdapter.addFormElements(items);

        // Save acts only on the name, because the email cannot change and the code is handled as
        // it is typed.
        saveButton.setOnClickListener(new View.OnClickListener( ) {
            @Override
            public void onClick(View view)
            {
                try{
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    DatabaseReference ref = database.child("users").child(user.getUid());
                    Map<String, Object> campaignUpdate = new HashMap<>();
                    String newDisplayName = formAdapter.getFormElement(1).getValue();

                    // Compares with the field rather than the user, so an unchanged name skips
                    // both the Auth update and the database write. Because an empty name is stored
                    // as " ", typing a name into an empty profile counts as a change.
                    if(!LoginProfileActivity.this.displayName.contentEquals(newDisplayName)){

                        UserProfileChangeRequest.Builder __profileChangeRequest = new UserProfileChangeRequest.Builder();
                        __profileChangeRequest.setDisplayName(newDisplayName);
                        profileChangeRequest = __profileChangeRequest.build();



                        // The database username and the Auth display name are written separately,
                        // and the database write below does not wait for the Auth task.
                        campaignUpdate.put("username", newDisplayName);
                        Task profileUpdateTask = user.updateProfile(profileChangeRequest);
                        profileUpdateTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    showSnackbar(R.string.success);
                                }
                            }
                        });

                        ref.updateChildren(campaignUpdate);
                        // Updated at once, so a second tap with the same name does nothing; the
                        // toolbar shows the new name.
                        LoginProfileActivity.this.displayName = newDisplayName;
                        getSupportActionBar().setTitle(newDisplayName);
                    }



                    Log.v("sal", "1");
                }catch(Exception e)
                {
                    // Any failure here, for example no signed-in user, is logged and reported with
                    // the generic error snackbar.
                    Log.v("sal", "save failed", e);
                    showSnackbar(R.string.fui_error_unknown);
                }
            }
        });

    }

    /**
     * Reuses one indeterminate dialog; only its message changes between calls.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }


    /**
     * Shows a long snackbar on the coordinator layout, and any exception is swallowed so callers
     * never fail on it.
     */
    private void showSnackbar(int message) {
        try {
            Snackbar.make(coordinatorLayout,message, Snackbar.LENGTH_LONG).show();

        } catch (Exception e) {}
    }

    /**
     * Reads the current user; with nobody signed in, nothing is shown and the form is not built.
     */
    private void loadProfile() {
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                Uri photoUrl = user.getPhotoUrl();

                displayName = user.getDisplayName();
                email = user.getEmail();
                Log.v("PROFILE", user.getEmail() + " " + user.getDisplayName() + " " + user.getProviderId());
                // A photo from the provider matched by id replaces the user's own photo unless
                // that photo is already hosted in the app's storage, so a picture uploaded here
                // wins over the provider's.
                for (UserInfo userInfo : user.getProviderData())
                {
                    Log.v("PROFILE", userInfo.getEmail()+" "+userInfo.getDisplayName()+" "+user.getProviderId());
                    if (userInfo.getProviderId().contains("facebook.com")&&(photoUrl == null || !photoUrl.toString().contains("project-storage.example")))
                    {
                        photoUrl = userInfo.getPhotoUrl();
                    }
                }

                // With no name, the title falls back to the app name and the name becomes " ", so
                // later string comparisons always have a value.
                if (!TextUtils.isEmpty(displayName)) {
                    setTitle(displayName);
                } else {
                    displayName = " ";
                    setTitle(getString(R.string.app_name));
                }

                if (photoUrl!=null)
                {
                    // Loads the image asynchronously with a circular crop. On failure the default
                    // account icon is shown, and with no photo at all the view keeps what the
                    // layout gives it.
                    Picasso.get().load(photoUrl)
                            .transform(new CircleTransform())
                            .into(profileImage, new Callback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    Log.v("PROFILE", "Carreguei a imagem ");
                                }

                                @Override
                                public void onError(Exception e)
                                {
                                    Log.v("PROFILE", "Deu pau na imagem");
                                    VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_account_circle_black_24dp, getTheme());
                                    profileImage.setImageDrawable(drawable);
                                }
                            });
                }
                // The form is rebuilt on every load, including after a photo change.
                setupForm(displayName,email);
            }

        }catch(Exception e){
            // Errors anywhere above are logged and shown as the generic message.
            Log.e("PROFILE", "loadProfile", e);
            showSnackbar(R.string.fui_error_unknown);
        }


    }

    /**
     * Starts the upload service with the file, the uid as file key and "profile" as child name;
     * the result comes back as a local broadcast. Without a selected file or a signed-in user,
     * nothing happens.
     */
    private void uploadPhoto() {
        if (selectedFileUri != null) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                startService(new Intent(this, MyUploadService.class)
                        .putExtra("extra_file_uri", selectedFileUri)
                        .putExtra("extra_file_key", user.getUid())
                        .putExtra("extra_child_name", "profile")
                        .setAction("action_upload"));
                // The dialog stays until the receiver calls dismissProgress, which it does for
                // every action.
                showProgress(getString(R.string.progress_uploading));
            }
        }
    }

    /**
     * Writes the professor flag and code under gep/users/<uid> in a separately addressed database
     * instance; any exception is ignored.
     */
    private void saveProfessorCode(final String professorCode) {

        Log.v("sal", "5");
        try {
            DatabaseReference pubRef = FirebaseDatabase.getInstance("https://project-database.example/").getReference();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            DatabaseReference ref = pubRef.child("gep").child("users").child(user.getUid());
            Map<String, Object> professorCodeUpdate = new HashMap<>();
            professorCodeUpdate.put("professor", true);
            professorCodeUpdate.put("codigo", professorCode);

            ref.updateChildren(professorCodeUpdate);
        }catch(Exception e){

        }


    }

    /**
     * Asks before signing out. On confirm, AuthUI signs out, and when that task completes, whether
     * or not it succeeded, the activity goes back.
     */
    public void confirmLogout(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setPositiveButton(R.string.profile_title_logged_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AuthUI.getInstance().signOut(LoginProfileActivity.this)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task)
                            {
                                onBackPressed();
                            }
                        });
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.cancel();
            }
        });


        alertDialogBuilder.setMessage(getString(R.string.profile_logout_msg));
        alertDialogBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Accepts only the picker's request code 71 with an OK result and a data URI.
        if (requestCode == 71 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            selectedFileUri = data.getData();
            try {
                // Decoding the bitmap checks that the URI can be read as an image; an IOException
                // stops the upload. The bitmap itself is not kept.
                MediaStore.Images.Media.getBitmap(getContentResolver(), selectedFileUri);
                uploadPhoto();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme must be chosen before setContentView so that it applies to the inflated layout.
        backupManager = new BackupManager(this);
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        mode = preferences.getInt("modo", 0);
        if(mode >= 1)
            setTheme(ThemeHelper.themeFor(mode, false));

        setContentView(R.layout.activity_login_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        database = FirebaseDatabase.getInstance().getReference();


        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        photoEditLayout = (RelativeLayout) findViewById(R.id.fotoEdit);

        photoEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                openImagePicker();
            }
        });

        storage = FirebaseStorage.getInstance();
        storage.getReference();



        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Remote config returns its active values; no fetch happens here, so the values come from
        // an earlier activation or the defaults.
        if(!mFirebaseRemoteConfig.getString("campanhasalkeys").isEmpty()) {
            professorCodes = mFirebaseRemoteConfig.getString("campanhasalkeys");
        }
        campaignEnabled = mFirebaseRemoteConfig.getBoolean("campanhasal");


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        profileImage = (ImageView) findViewById(R.id.image_profile);

        try {

            // loadProfile builds the form, so the database reference and profile image view must
            // already be set.
            loadProfile();
        }catch(Exception e){}


        if (savedInstanceState != null) {
            pendingFileUri = savedInstanceState.getParcelable(KEY_FILE_URI);
            downloadUrl = savedInstanceState.getParcelable(KEY_DOWNLOAD_URL);
        }

        // The launch intent is handled like a new one, so starting this activity with a download
        // URL extra applies it as the photo.
        onNewIntent(getIntent());

        // Local broadcast receiver
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("PROFILE", "onReceive:" + intent);
                dismissProgress();

                // Actions come from the two service filters registered in onStart; the dialog is
                // dismissed first for each of them, unknown ones included.
                switch (intent.getAction()) {
                    case "upload_completed":
                        // Get download/upload URL and update user photo
                        updateProfileFromIntent(intent);
                        break;
                    case "download_error":
                        // Failed to get download URL
                        showSnackbar(R.string.fui_error_unknown);
                        break;
                    case "upload_error":
                        showSnackbar(R.string.fui_error_unknown);
                        break;
                }
            }
        };

        try {
            //change color Menu based on image profile 0 - light 1 - dark
            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
            AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.app_bar);

            // Mode 0 uses a light header: the title is white when expanded and black when
            // collapsed, and the offset listener switches the up arrow and first menu icon between
            // white and black.
            if (mode==0){

                collapsingToolbarLayout.setExpandedTitleColor(Color.WHITE);
                collapsingToolbarLayout.setCollapsedTitleTextColor(Color.BLACK);


                Drawable upArrow = toolbar.getNavigationIcon();
                upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                collapsingToolbarLayout.setCollapsedTitleTextColor(Color.BLACK);

                appBarLayout.addOnOffsetChangedListener((appBarLayout1, verticalOffset) -> {

                    Log.v("contato", String.valueOf(verticalOffset));
                    // getItem(0) throws on an empty menu, and this catch absorbs it along with any
                    // other failure.
                    try {
                        // Offsets go negative as the bar collapses; beyond -170 px the icons turn
                        // black, so -200 gives black and -100 gives white.
                        if (verticalOffset <  -170) {

                            Drawable upArrow1 = toolbar.getNavigationIcon();
                            upArrow1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);

                            if(toolbar.getMenu().getItem(0)!=null) {
                                toolbar.getMenu().getItem(0).getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                            }

                        } else {
                            Drawable upArrow1 = toolbar.getNavigationIcon();
                            upArrow1.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            if (toolbar.getMenu().getItem(0)!=null) {
                                Drawable item = toolbar.getMenu().getItem(0).getIcon();
                                item.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                    }catch(Exception e){}
                });
            } else {

                // Other modes keep the title and up arrow white in both states.
                collapsingToolbarLayout.setExpandedTitleColor(Color.WHITE);
                collapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE);
                Drawable upArrow = toolbar.getNavigationIcon();
                upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }catch(Exception e){}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.profile, menu);

        // In dark mode each icon is mutated before tinting, so the white filter does not change a
        // drawable shared with other users of it.
        if(ThemeHelper.isDarkMode(mode))
        {
            for (int i = 0; i < menu.size(); i++)
            {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null)
                {
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Only intents that carry a download URL update the photo.
        if (intent.hasExtra("extra_download_url")) {
            updateProfileFromIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The up arrow acts like back; logout first asks for confirmation.
            case android.R.id.home:
                onBackPressed();

                return true;
            case R.id.logout:
                    confirmLogout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        // Read back in onCreate when the activity is recreated.
        out.putParcelable(KEY_FILE_URI, pendingFileUri);
        out.putParcelable(KEY_DOWNLOAD_URL, downloadUrl);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Register download and upload receivers

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // One receiver is registered for both services, and the single unregister in onStop
        // removes both registrations.
        manager.registerReceiver(receiver, MyDownloadService.getIntentFilter());
        manager.registerReceiver(receiver, MyUploadService.getIntentFilter());
    }


    @Override
    public void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}

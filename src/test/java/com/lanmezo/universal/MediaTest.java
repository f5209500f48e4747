/*
 * Covers the media of a guest's pin-code call: tapping Snapshot saves a picture with a JSON
 * metadata file, which is then listed for export, exported to a Pictures folder once the storage
 * permission is granted, and shared or viewed through the FileProvider when an app can handle the
 * intent. The @Event handlers collect the saved and exported events, which the tests poll for, and
 * snapshot() is the shared setup that starts the call, taps the button and returns the first saved
 * event. Each test first clears FileProvider's cached roots and builds a fresh SDK, and the last
 * test checks the camera and picker intents without a call.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.com.atlascopco.AppRunner;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.media.Media;
import com.lanmezo.universal.media.MediaExportEvent;
import com.lanmezo.universal.media.MediaSavedEvent;
import com.lanmezo.universal.media.Metadata;

import net.midanex.sdk.event.Event;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The media of a guest's pin-code call: a snapshot saved, listed, shared, viewed and exported. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Synchronized, because the handlers may add events on another thread while the waits read
     * these lists.
     */
    private final List<MediaSavedEvent> saved = Collections.synchronizedList(new ArrayList<>());
    private final List<MediaExportEvent> exported = Collections.synchronizedList(new ArrayList<>());
    private final Application app = RuntimeEnvironment.getApplication();
    private GuestUser user;

    @ClassRule
    public static final GuestUser.Backend backend = new GuestUser.Backend();

    @Before
    public void init() throws Exception {
        // FileProvider keeps each authority's roots, made with an earlier test's files folder
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        user = new GuestUser(GuestUser.freshSdk());
        Universal.register(this);
    }

    @Event
    public void onSaved(MediaSavedEvent event) {
        saved.add(event);
    }

    @Event
    public void onExported(MediaExportEvent event) {
        exported.add(event);
    }

    /** In a pin-code call, the user taps Snapshot: the saved picture's event. */
    private MediaSavedEvent snapshot() {
        Universal.start("https://api.universal.example/call/guest-code?pin=123456");
        AppRunner.waitUntil(() -> user.answer("CallActivity"));
        Activity screen = user.shown.get(user.shown.size() - 1);
        screen.findViewById(R.id.universal_call_buttons).findViewWithTag(CallButton.SNAPSHOT).performClick();
        // Only the save is awaited, so the export's permission request is still pending when
        // snapshot() returns.
        AppRunner.waitUntil(() -> !saved.isEmpty());
        return saved.get(0);
    }

    private static File picturesFolder(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
    }

    @Test
    public void aSnapshotIsSavedWithItsMetadataListedThenExportedToTheSetFolder() {
        MediaSavedEvent event = snapshot();
        String caseId = com.lanmezo.universal.model.Session.get().caseReportId();
        Metadata metadata = event.metadata();
        // 7 is the usecase id of the code that this pin opens on the backend server.
        assertEquals(List.of(Metadata.Origin.CAMERA, Metadata.Storage.LOCAL, Metadata.Extension.JPG, caseId, 7),
                List.of(metadata.origin(), metadata.storage(), metadata.extension(), metadata.caseReportId(), metadata.usecaseId()));
        // the export feature is on: saved for export, waiting for the storage permission
        assertEquals(List.of(event.media()), Universal.media().exports());
        // With export on, the picture is listed for export and not as a local media.
        assertEquals(List.of(), Universal.media().locals());
        String json = CallUtils.readUtf8File(event.media().metadata());
        assertTrue(json, json.contains("\"caseReportId\":\"" + caseId + "\"") && json.contains("\"origin\":\"CAMERA\""));

        // The storage permission is asked on a PermissionsActivity, and the export event arrives
        // once it is granted.
        AppRunner.waitUntil(() -> user.answer("PermissionsActivity") && !exported.isEmpty());
        // The same base name serves both the exported image and its ".meta" file.
        String name = event.media().image().getName().replace(".jpg", "");
        File folder = picturesFolder(app.getString(R.string.universal_feature_media_export_directory));
        assertTrue(new File(folder, name + ".jpg").length() > 0);
        // The exported metadata must match the saved JSON byte for byte.
        assertEquals(json, CallUtils.readUtf8File(new File(folder, name + ".meta")));
        assertEquals(List.of(), Universal.media().exports());
    }

    @Test
    public void aDeniedExportStaysListedUntilTriggeredIntoTheOverriddenFolder() {
        MediaSavedEvent event = snapshot();
        // Set while the export's permission request is still waiting, so that this request is the
        // one denied.
        user.grants = false;
        AppRunner.waitUntil(() -> user.answer("PermissionsActivity")
                && "Saving pictures needs the storage permission".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After the denial, the media stays listed and no export event arrives.
        assertEquals(List.of(event.media()), Universal.media().exports());
        assertTrue(exported.isEmpty());

        // triggered later (the permission asked again, off the main thread), into the folder the host app set
        user.grants = true;
        File folder = picturesFolder("Cases");
        Universal.media().exporter().overrideDirectory(folder);
        Universal.media().triggerExport();
        AppRunner.waitUntil(() -> user.answer("PermissionsActivity") && !exported.isEmpty());
        // The image keeps its file name in the folder that the host app set.
        assertTrue(new File(folder, event.media().image().getName()).exists());
        assertEquals(List.of(), Universal.media().exports());
    }

    private void installs(String name, IntentFilter filter) {
        ComponentName app = new ComponentName("com.example." + name, name);
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
        // Implicit activity intents only resolve to filters that have CATEGORY_DEFAULT, so without
        // it the fake app would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void aSavedPictureIsSharedAndViewedThroughTheFileProviderWhenAnAppCanOpenIt() throws Exception {
        Media media = snapshot().media();
        // With no app able to receive them, share and view return null.
        assertNull(Universal.media().share(media));
        assertNull(Universal.media().view(media));

        IntentFilter share = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        share.addDataType("image/*");
        installs("mail", share);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("content");
        installs("gallery", view);
        // The expected content URI: the FileProvider authority, the exports path and the image's
        // file name.
        Uri uri = Uri.parse("content://android.com.atlascopco.universal.fileprovider/universal_pictures/exports/" + media.image().getName());
        Intent shared = Universal.media().share(media);
        assertEquals(List.of(uri), shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(uri, Universal.media().view(media).getData());
        // Once the image file is deleted, viewing it returns null even though an app could open
        // it.
        media.deleteImage();
        assertNull(Universal.media().view(media));
    }

    @Test
    public void theCameraIntentWritesIntoTheFileProviderAndThePickerNeedsAnApp() {
        // Both intents are null while no app handles them.
        assertNull(CallUtils.createCameraIntent(app));
        assertNull(CallUtils.createImagePickIntent(app));

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A fake camera app for ACTION_IMAGE_CAPTURE, so the camera intent can resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Uri output = CallUtils.createCameraIntent(app).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output goes to a temporary file in the FileProvider, named with digits and
        // underscores.
        assertTrue(output.toString(), output.toString().matches("content://android.com.atlascopco.universal.fileprovider/universal_tmp/[0-9_]+\\.jpg"));
    }
}

/*
 * Drives the SDK through real calls under Robolectric and checks the JSON requests its media
 * uploader sends to the test backend. Each test first reaches a call screen, either through Ann's
 * host call or a guest link, and that sets the shared code, session and call fields. save() then
 * writes a bitmap through SaveMediaTask and waits for it to be listed. GuestUser.uploads() runs
 * the upload, and the tests read back what the backend recorded on each route. hangUp ends any
 * active call after each test, and the first test also calls it itself to switch from a host call
 * to a guest call.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.com.atlascopco.AppRunner;
import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.ar.ArCoreState;
import com.lanmezo.universal.ar.ArPictureUpload;
import com.lanmezo.universal.ar.ArPictureUploadCallback;
import com.lanmezo.universal.ar.ArPosition;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.SaveMediaTask;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pictures that Ann saves in her host call for the cloud, uploaded by UploaderService to the
 * backend stand-in in each format (v1.7, v2, a UHD picture group), and an AR picture upload.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {
    /**
     * The Robolectric application that SaveMediaTask writes into.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GuestUser user;
    /**
     * Only inAHostCall sets this, so in tests with only guest calls hangUp skips guestLeaves.
     */
    private Code code;
    /**
     * Read again by each inTheCall, so metadata built later in a test refers to the call that is
     * live at that moment.
     */
    private Session session;
    private Call call;

    @ClassRule
    public static final GuestUser.Backend backend = new GuestUser.Backend();

    @Before
    public void init() throws Exception {
        user = new GuestUser(GuestUser.freshSdk());
    }

    /** Ann's host call of a guest on her code, while its call screen shows: an agent's session. */
    private void inAHostCall() throws Exception {
        // The usecase "21" given here is what the v1.7 assertion later reads back as the picture's
        // usecase.
        code = AgentUser.registersAndMakesACode("21");
        AgentUser.acceptsTheGuestReadyOn(code);
        inTheCall();
    }

    /** A guest's direct call to ann, while its call screen shows: a session of a guest's hash. */
    private void inAGuestCall() {
        Universal.start("https://api.universal.example/call/guest-demo?calleeid=ann");
        inTheCall();
    }

    private void inTheCall() {
        AppRunner.waitUntil(() -> user.answer("CallActivity"));
        session = Session.get();
        call = Rtcc.instance().call().get();
    }

    @After
    public void hangUp() throws Exception {
        // The guard lets this method run both in the middle of a test and as the @After step,
        // where the call may already be over.
        if (Universal.scenario().is(Scenario.Status.ACTIVE)) {
            user.tapNotificationAction();
            AppRunner.waitUntil(() -> user.answer("") || !Universal.scenario().is(Scenario.Status.ACTIVE));
            // Waiting for Rtcc to reach IDLE keeps a following call in the same test from starting
            // while this one is still closing.
            AppRunner.waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE);
        }
        if (code != null) AgentUser.guestLeaves(code);
    }

    /** Saves a picture of the call as the SDK does, into the upload folder (the cloud). */
    private void save(Metadata metadata) {
        // Counting before and waiting for exactly one more upload makes each save finish before
        // the next save or upload run.
        int saved = Universal.media().uploads().size();
        // An 8x8 ARGB bitmap is enough, since the tests only require the uploaded content to be
        // non-empty.
        new SaveMediaTask(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), metadata).execute();
        AppRunner.waitUntil(() -> Universal.media().uploads().size() == saved + 1);
    }

    /**
     * A CLOUD JPG usecase puts the saved picture into the uploads list, which save() waits on.
     */
    private Usecase.SavePicture cloud() {
        Usecase.SavePicture save = new Usecase.SavePicture();
        save.media = Usecase.SavePicture.Media.CLOUD;
        save.type = Usecase.SavePicture.Type.JPG;
        return save;
    }

    /**
     * A null localGroup gives a picture in no group, while pictures that share a localGroup name
     * are sent as one group.
     */
    private Metadata uhd(String filename, String localGroup) {
        return Metadata.createUhd(call, filename, session, session.caseReportId(), Metadata.Origin.UHD, session.usecase, cloud(),
                null, localGroup, 48.85, 2.35);
    }

    /**
     * Walks body.data.attributes of a recorded request, the shape the v2 routes are checked
     * against.
     */
    private static JsonObject attributes(JsonObject upload) {
        return upload.getAsJsonObject("body").getAsJsonObject("data").getAsJsonObject("attributes");
    }

    @Test
    public void picturesAreUploadedInTheFormatOfTheirMetadataThenRemoved() throws Exception {
        inAHostCall();
        save(Metadata.create(call, session, session.caseReportId(), Metadata.Origin.CAMERA, session.usecase, cloud(), 48.85, 2.35));
        // The host call's case id is kept here because inAGuestCall replaces the session.
        String agentCase = session.caseReportId();
        hangUp();
        // Forgets the screens the host call showed before the guest call starts.
        user.shown.clear();
        inAGuestCall();
        save(uhd("single", null));
        save(uhd("group-1", "group"));
        save(uhd("group-2", "group"));
        GuestUser.uploads();

        // After the upload run, nothing is left waiting and nothing has failed.
        assertTrue(Universal.media().uploads().isEmpty());
        assertTrue(Universal.media().failures().isEmpty());
        // v1.7: signed by Ann's agent token, with the call's usecase and case.
        List<JsonObject> v17 = GuestUser.received("v1.7/user/uploadPictures");
        assertEquals(1, v17.size());
        assertEquals(AgentUser.ANN, v17.get(0).get("signer").getAsString());
        JsonObject picture = v17.get(0).getAsJsonObject("body").getAsJsonObject("uploadPicture");
        assertEquals(21, picture.get("usecase").getAsInt());
        assertEquals(agentCase, picture.get("case_id").getAsString());
        // The v1.7 body carries the origin as the lowercase name of Origin.CAMERA.
        assertEquals("camera", picture.get("origin").getAsString());
        assertFalse(picture.get("content").getAsString().isEmpty());
        // UHD: one group of two made first; its pictures numbered in it, the single one in none.
        List<JsonObject> groups = GuestUser.received("v2/upload-picture-groups");
        assertEquals(1, groups.size());
        assertEquals(2, attributes(groups.get(0)).get("count").getAsInt());
        List<JsonObject> v2 = GuestUser.received("v2/upload-pictures");
        // Three uploads: the two grouped pictures and the single one.
        assertEquals(3, v2.size());
        List<String> links = new ArrayList<>();
        for (JsonObject upload : v2) {
            assertEquals(session.config().hash(), upload.get("signer").getAsString());
            JsonObject relationships = upload.getAsJsonObject("body").getAsJsonObject("data").getAsJsonObject("relationships");
            // Each upload becomes a string such as "1 in <group id>", or "none" when it has no
            // group relationship.
            links.add(relationships.has("group") ? attributes(upload).get("number").getAsInt() + " in "
                    + relationships.getAsJsonObject("group").getAsJsonObject("data").get("id").getAsString() : "none");
        }
        // Natural order puts digits before letters, so for example ["none", "2 in g", "1 in g"]
        // sorts to ["1 in g", "2 in g", "none"].
        links.sort(null);
        assertEquals(3, links.size());
        assertTrue(links.toString(), links.get(2).equals("none") && links.get(0).startsWith("1 in ") && links.get(1).startsWith("2 in "));
        // Dropping the five characters of "1 in " or "2 in " leaves the group ids, and they must
        // be equal, so both numbered pictures are in the same group.
        assertEquals(links.get(0).substring(5), links.get(1).substring(5));
    }

    @Test
    public void anUploadThatFailsLandsInTheFailuresOneRefusedIsDropped() throws Exception {
        inAHostCall();
        save(Metadata.create(call, session, session.caseReportId(), Metadata.Origin.CAMERA, session.usecase, cloud(), 0, 0));
        // Stopping the server makes the upload fail. The finally block restarts it even if the
        // upload throws, so the rest of the test still has a backend.
        AppRunner.server("BackendServer", false);
        try {
            GuestUser.uploads();
        } finally {
            AppRunner.server("BackendServer", true);
        }
        // The failed picture moves from the uploads list to the failures list.
        assertEquals(1, Universal.media().failures().size());
        assertTrue(Universal.media().uploads().isEmpty());

        // The restarted backend knows Ann's token no more: it answers 401, and the picture is dropped.
        save(Metadata.create(call, session, session.caseReportId(), Metadata.Origin.CAMERA, session.usecase, cloud(), 0, 0));
        GuestUser.uploads();
        assertTrue(Universal.media().uploads().isEmpty());
        // The failures count stays at one, so the refused picture was dropped and not added to the
        // failures.
        assertEquals(1, Universal.media().failures().size());
        // Neither attempt is recorded on the route: the first never reached a running server, and
        // the second was refused.
        assertTrue(GuestUser.received("v1.7/user/uploadPictures").isEmpty());
    }

    @Test
    public void anArPictureUploadReachesTheBackendItsErrorTheCallback() throws Exception {
        // ARCore is unsupported under Robolectric, yet the upload below still goes through.
        assertEquals(ArCoreState.UNSUPPORTED, Universal.ar().getArCoreState());
        inAGuestCall();
        // The two measures set here are the ones the JSON check further down expects, in this
        // order.
        ArPictureUpload upload = new ArPictureUpload.Builder(session.caseReportId(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .latLng(48.85, 2.35).measures(new ArPosition[]{new ArPosition(0, 0, 0), new ArPosition(0.5, 0, 0.25)}).build();
        AgentUser.success(ArPictureUploadCallback.class, cb -> Universal.ar().upload(session, upload, cb));

        List<JsonObject> ar = GuestUser.received("v2/ar-pictures");
        assertEquals(1, ar.size());
        JsonObject attributes = attributes(ar.get(0));
        assertEquals(session.caseReportId(), attributes.get("case-id").getAsString());
        assertEquals("measure", attributes.get("origin").getAsString());
        JsonArray measures = attributes.getAsJsonArray("measures");
        assertEquals("[{\"x\":0.0,\"y\":0.0,\"z\":0.0},{\"x\":0.5,\"y\":0.0,\"z\":0.25}]", measures.toString());

        // A case the backend doesn't know: 404, an error to the callback.
        ArPictureUpload unknown = new ArPictureUpload.Builder("0", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build();
        // A one-element array lets the anonymous callback hand its result back to the test's wait.
        String[] answer = new String[1];
        Universal.ar().upload(session, unknown, new ArPictureUploadCallback() {
            @Override
            public void onUploadPictureError(Error error) {
                answer[0] = "error";
            }

            @Override
            public void onUploadPictureSuccess(Success result) {
                answer[0] = "success";
            }
        });
        AppRunner.waitUntil(() -> answer[0] != null);
        assertEquals("error", answer[0]);
        // The refused upload adds nothing, so the backend still holds only the first AR picture.
        assertEquals(1, GuestUser.received("v2/ar-pictures").size());
    }
}

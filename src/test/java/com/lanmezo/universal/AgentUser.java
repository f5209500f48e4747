package com.lanmezo.universal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.com.atlascopco.AppRunner;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.CreateCode;
import com.lanmezo.universal.agent.CreateCodeCallback;
import com.lanmezo.universal.agent.FetchCodeCallback;
import com.lanmezo.universal.agent.RegisterCallback;
import com.lanmezo.universal.agent.Registration;
import com.lanmezo.universal.agent.RequestTemporaryTokenCallback;
import com.lanmezo.universal.agent.TemporaryToken;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.fcm.FcmListenerService;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.ui.UniversalNotification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;

/**
 * The agent Ann of the backend stand-in (stubs/server/backend.json) under Robolectric, and the
 * guest on another device who opens her code: what starts a host call.
 */
public final class AgentUser {
    static final String ANN = "ann@agent.example";
    static final String GUEST = "guest-1";

    private AgentUser() {
    }

    /** Makes the agent's request with a callback of this type; its answer: the method called and its argument. */
    public static <C> Object[] ask(Class<C> type, Consumer<C> request) {
        Object[] answer = new Object[2];
        request.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
            answer[1] = args[0];
            answer[0] = method.getName();
            return null;
        })));
        AppRunner.waitUntil(() -> answer[0] != null);
        return answer;
    }

    /** The argument of the request's answer, once a success. */
    @SuppressWarnings("unchecked")
    public static <C, R> R success(Class<C> type, Consumer<C> request) {
        Object[] answer = ask(type, request);
        assertTrue(answer[0] + "", answer[0].toString().endsWith("Success"));
        return (R) answer[1];
    }

    /** Ann registers with the temporary token the stand-in mailed her and makes a URL code of her usecase of this id. */
    static Code registersAndMakesACode(String usecase) {
        UniversalAgent agent = Universal.agent();
        success(RequestTemporaryTokenCallback.class, cb -> agent.requestTemporaryToken(new TemporaryToken(ANN), cb));
        success(RegisterCallback.class, cb -> agent.register(new Registration.Builder(RuntimeEnvironment.getApplication())
                .temporaryToken(System.getProperty("backend.mail." + ANN)).build(), cb));
        CreateCodeCallback.Success created = success(CreateCodeCallback.class,
                cb -> agent.createCode(CreateCode.url(agent.usecase(usecase)).build(), cb));
        FetchCodeCallback.Success fetched = success(FetchCodeCallback.class, cb -> agent.fetchCode(created.code().value(), cb));
        return fetched.code();
    }

    /**
     * The guest opened the code on another device: it waits at the code's meeting point (as the
     * call cloud stand-in reads it) and the backend pushes its readiness; Ann accepts it from the
     * notification.
     */
    static void acceptsTheGuestReadyOn(Code code) throws Exception {
        System.setProperty("standin.join." + code.mpi(), GUEST);
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("agents@fcm.example")
                .addData(GuestReady.KEY, "{\"pincode\": \"" + code.value() + "\", \"usecase\": " + code.usecaseId() + ", \"guest-uid\": \"" + GUEST
                        + "\", \"case-report-id\": \"" + code.caseReportId() + "\"}").build());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        shadowOf(manager).getNotification("guest-ready-" + code.value(), UniversalNotification.GUEST_READY.ordinal())
                .actions[0].actionIntent.send();
    }

    /** The guest has left the meeting point. */
    static void guestLeaves(Code code) {
        System.clearProperty("standin.join." + code.mpi());
    }
}

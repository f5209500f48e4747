/*
 * Guest-side client for the remote service. It wraps Retrofit interfaces obtained from Apis for
 * the environment of the session or config. Each public method builds an authorization header from
 * the config hash, enqueues its call asynchronously and reports through its own callback
 * interface. Network failures, non-2xx responses and unusable bodies all go to the error method.
 * fetchReference produces the Session that the invitation, agent request, cancel and notify calls
 * take. The constructor also registers the instance on the Rtcc event bus.
 */
package com.lanmezo.universal.guest;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.internal.dto.Reference;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.Utils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UniversalGuest {
    private final Context context;

    public UniversalGuest(Context context) {
        // Keeps the application context rather than the one passed in; requestAgent later reads
        // screen configuration from it.
        this.context = context.getApplicationContext();
        Rtcc.instance().bus().register(this);
    }

    private GuestApi api(Session session) {
        return Apis.get(GuestApi.class, session.environment());
    }

    private GuestApi api(Config config) {
        return Apis.get(GuestApi.class, config.environment());
    }

    public void cancelAgent(
            Session session,
            HttpAcdRequest request,
            final CancelAgentCallback callback
    ) {
        // Token-reference authorization derived from the config hash. fetchInvitation and
        // requestAgent use the same scheme, while notifyAgent sends a Bearer header.
        final Headers.Authorization.TokenReference reference = Headers.Authorization.TokenReference.with(session.config.hash());
        final String id = request.id();
        final AgentHttpAcd.Cancel cancel = new AgentHttpAcd.Cancel(id);
        final String partner = request.partner();
        // When the partner parses as an absolute URL, the cancel is sent straight to it. A null or
        // unparseable partner falls back to the endpoint keyed by the request id.
        final HttpUrl url = partner != null ? HttpUrl.parse(partner) : null;

        final GuestApi api = api(session);
        final Call<Void> call = url != null
                ? api.cancelAgent(reference, url, cancel)
                : api.cancelAgent(reference, id, cancel);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Universal.logger().e(t);
                callback.onCancelAgentError();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Any non-2xx status, for example 404, reports an error; the empty body is not
                // read.
                if (response.isSuccessful()) callback.onCancelAgentSuccess();
                else callback.onCancelAgentError();
            }
        });
    }

    public void fetchInvitation(Session session, final InvitationCallback callback) {
        // A missing invitation id is sent as 0.
        final Integer id = session.config.invitation();
        final Headers.Authorization.TokenReference reference = Headers.Authorization.TokenReference.with(session.config.hash());
        final GuestApi api = api(session);

        final Call<Invitation> call = api.fetchInvitation(reference, id != null ? id : 0);
        call.enqueue(new Callback<Invitation>() {
            @Override
            public void onFailure(Call<Invitation> call, Throwable t) {
                Universal.logger().e(t);
                callback.onInvitationFailure();
            }

            @Override
            public void onResponse(Call<Invitation> call, Response<Invitation> response) {
                if (response.isSuccessful()) {
                    final Invitation invitation = response.body();
                    // Success needs a body, a conference that exists and is not expired, and a
                    // non-empty mpi. Anything else is reported as failure even on a 2xx response.
                    if (invitation == null || invitation.isExpired() || TextUtils.isEmpty(invitation.mpi())) {
                        callback.onInvitationFailure();
                    } else {
                        callback.onInvitationSuccess(invitation);
                    }
                } else callback.onInvitationFailure();
            }
        });
    }

    /**
     * Fetches the reference for the given configuration from the remote service.
     * @param config The easy call configuration.
     * @param callback Callback to be notified of asynchronous request state.
     * @return the enqueued call
     */
    public Call<String> fetchReference(final Config config, final FetchReferenceCallback callback) {
        // The user's locale language, for example "fr", is sent along with the config hash.
        final String language = Utils.getUserLocale(context).getLanguage();
        final String hash = config.hash();

        final Call<String> call = api(config).fetchReference(hash, language);
        call.enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Universal.logger().e(t);
                callback.onFetchReferenceFailure();
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    callback.onFetchReferenceFailure();
                    return;
                }

                try {
                    // The reference is parsed from the final request URL and the body. An
                    // exception from parsing or from Session construction becomes a failure rather
                    // than escaping the callback.
                    final Reference reference = Reference.parse(call.request().url().toString(), response.body());
                    final Session session = new Session(config, reference);
                    callback.onFetchReferenceSuccess(session);
                } catch (Exception exception) {
                    callback.onFetchReferenceFailure();
                }
            }
        });

        // Returned so the caller can cancel the request while it is in flight.
        return call;
    }


    public void notifyAgent(Session session, final NotifyAgentCallback callback) {
        final Headers.Authorization.Bearer bearer = Headers.Authorization.Bearer.with(session.config.hash());
        // A "ready" Calls body for this session, wrapped in the JsonApi envelope before sending.
        final Calls body = Calls.ready(session);

        api(session).calls(bearer, JsonApi.wrap(body)).enqueue(new Callback<JsonApi.Wrapper<Calls>>() {
            @Override
            public void onFailure(Call<JsonApi.Wrapper<Calls>> call, Throwable t) {
                Universal.logger().e(t);
                callback.onNotifyAgentError();
            }

            @Override
            public void onResponse(Call<JsonApi.Wrapper<Calls>> call, Response<JsonApi.Wrapper<Calls>> response) {
                if (!response.isSuccessful()) {
                    callback.onNotifyAgentError();
                    return;
                }

                final Calls calls = JsonApi.Wrapper.unwrap(response.body());
                // Success needs a 2xx body that unwraps to a Calls with a next action. An empty
                // body or a null action reports an error instead.
                final Calls.Action action = calls != null ? calls.nextAction() : null;

                if (action != null) {
                    callback.onNotifyAgentSuccess(action);
                } else {
                    callback.onNotifyAgentError();
                }
            }
        });
    }

    public interface NotifyAgentCallback {
        void onNotifyAgentError();

        /**
         * Receives the next action taken from the server's reply.
         */
        void onNotifyAgentSuccess(Calls.Action action);
    }

    public void requestAgent(
            final Session session,
            final String partner,
            final RequestAgentCallback callback
    ) {
        final Usecase usecase = session.usecase;

        // Expects the current Rtcc user, if any, to be a User.External. With a suffix "abc" the
        // uid is "_acd_external_abc", and with no user it is "_acd_external_".
        final User.External user = (User.External) Rtcc.instance().user();
        final String uid = "_acd_external_" + (user != null ? user.suffix() : "");

        final Reference.Product product = usecase.product;
        // The product is optional; without one, product id 0 is sent.
        final int productId = product != null ? product.id : 0;
        final int usecaseId = usecase.idInt();
        final AgentHttpAcd.Request request = new AgentHttpAcd.Request(
                context,
                partner,
                uid,
                usecaseId,
                productId,
                session.reference(),
                session.caseReportId()
        );

        final Headers.Authorization.TokenReference header = Headers.Authorization.TokenReference.with(session.config.hash());
        // An absolute partner URL sends the request straight to the partner. Otherwise the default
        // requestAgent endpoint is used.
        final HttpUrl url = HttpUrl.parse(partner);
        final GuestApi api = api(session);
        final Call<AgentHttpAcd.Result> call = url != null
                ? api.requestAgent(header, url, request)
                : api.requestAgent(header, request);

        call.enqueue(new Callback<AgentHttpAcd.Result>() {
            @Override
            public void onFailure(Call<AgentHttpAcd.Result> call, Throwable t) {
                Universal.logger().e(t);
                callback.onRequestAgentError();
            }

            @Override
            public void onResponse(Call<AgentHttpAcd.Result> call, Response<AgentHttpAcd.Result> response) {
                if (response.isSuccessful() || response.code() == 410)  {
                    final AgentHttpAcd.Result result = response.body();
                    if (result != null) {
                        // result.data() is null when the body had no "agent_request" object, and
                        // it is passed to the callback as is.
                        callback.onRequestAgentSuccess(result.data());
                        return;
                    }
                }
                // Reached for any other status code, or whenever no body was parsed.
                callback.onRequestAgentError();
            }
        });
    }

    /**
     * Callback to notify end-user of http acd results.
     */
    public interface RequestAgentCallback {
        void onRequestAgentSuccess(AgentHttpAcd.Result.Data result);
        void onRequestAgentError();
    }

    /**
     * Callback to notify end-user of cancel request results.
     */
    public interface CancelAgentCallback {
        void onCancelAgentSuccess();
        void onCancelAgentError();
    }

    public interface FetchReferenceCallback {
        /**
         * Triggered when fetching the reference fails.
         */
        void onFetchReferenceFailure();
        /**
         * Receives a Session built from the config and the parsed reference, ready for the other
         * calls.
         */
        void onFetchReferenceSuccess(Session session);
    }

    public interface InvitationCallback {
        void onInvitationFailure();

        void onInvitationSuccess(Invitation invitation);
    }

}

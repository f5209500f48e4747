/*
 * Keeps the signed-in agent's state (the agent, its current code, its usecases and its consent) in
 * memory, backed by a repository, and drives its server calls through Retrofit. Most public
 * operations first check for a loaded agent, build an AgentApi for that agent's environment, and
 * send a request carrying the agent's bearer token; on response they either report an error holder
 * or update the cached state, post the changed object on the Rtcc event bus and then call back.
 * Authenticated responses pass through detectAgentInvalidated, which wipes all state on HTTP 401
 * and rejects results for an agent that was replaced while the request was in flight. Push
 * messages arrive as @Event handlers, because the constructor registers this instance on the bus.
 * Registration chains token creation and a refresh before replacing any previous agent.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.ApiCallback.Holder;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.Headers.Authorization.Bearer;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.api.JsonApi.Wrapper;
import com.lanmezo.universal.fcm.FcmTokenUpdateEvent;
import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.internal.dto.Reference;
import com.lanmezo.universal.internal.report.CaseReports;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.steps.AgentUsecaseStep;
import com.lanmezo.universal.util.Feature;
import com.lanmezo.universal.util.Lazy;
import com.lanmezo.universal.util.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.util.Logger;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements SyncFcmTokenCallback so that the internal triggers (refresh, createCode, token update
 * events) can pass this instance as the callback; its two methods are empty, so the results of
 * those syncs are dropped.
 */
public class UniversalAgent implements SyncFcmTokenCallback {

    private static final Logger logger = Logger.get("UNIVERSAL_AGENT");

    /**
     * Marks a registration in progress. register() sets it with compareAndSet, and only the
     * wrapping callback inside register() clears it, on success or on error.
     */
    private final AtomicBoolean isRegistering = new AtomicBoolean();

    /**
     * Keeping the application context means this long-lived object never holds on to an Activity
     * that a caller passed in.
     */
    private final Context context; // Application context

    /**
     * Both flags are read once in the constructor, so later changes to the features are not seen
     * by this instance. Both must be true for the code and guest-ready push handlers to act.
     */
    private final boolean isFeatureAgentEnabled;
    private final boolean isFeatureAgentNotificationsEnabled;

    /**
     * Persistent store behind the four Lazy fields below; each of their set() overrides writes
     * through to it.
     */
    private Repository repository;

    /**
     * Field initializers run before this body, but the Lazy fields touch repository only inside
     * their methods. So repository must be assigned here before anything calls get() on them.
     */
    public UniversalAgent(Context context) {
        this.context = context.getApplicationContext();
        isFeatureAgentEnabled = Feature.AGENT.isEnabled(context);
        isFeatureAgentNotificationsEnabled = Feature.AGENT_NOTIFICATIONS.isEnabled(context);
        repository = new Repository(context, Apis.lazyMoshi());
        // From this point the @Event methods of this instance receive bus messages, so push
        // handlers can run as soon as construction finishes.
        Rtcc.instance().bus().register(this);
    }

    /**
     * init() supplies the stored agent the first time it is needed. set() updates memory and then
     * saves to the repository, so set(null) also passes null to the repository. Every change to
     * the agent in this class goes through set() so the two copies stay in step.
     */
    private Lazy<Agent> lazyAgent = new Lazy<Agent>() {
        @Override
        protected Agent init() {
            return repository.loadAgent();
        }

        @Override
        public void set(Agent value) {
            super.set(value);
            repository.saveAgent(value);
        }
    };

    /**
     * Same write-through pattern for the current code. It holds at most one code; a new or cleared
     * code replaces it both in memory and in storage.
     */
    private Lazy<Code> lazyCode = new Lazy<Code>() {
        @Override
        protected Code init() {
            return repository.loadCode();
        }

        @Override
        public void set(Code value) {
            super.set(value);
            repository.saveCode(value);
        }
    };

    /**
     * The list returned by get() is the same instance that fetchUsecase edits in place. usecases()
     * hands callers only an unmodifiable view of it.
     */
    private Lazy<List<Usecase>> lazyUsecases = new Lazy<List<Usecase>>() {
        @Override
        protected List<Usecase> init() {
            return repository.loadUsecases();
        }

        @Override
        public void set(List<Usecase> value) {
            super.set(value);
            repository.saveUsecases(value);
        }
    };

    /**
     * Write-through holder for the consent. fetchConsent and applyUpdates store whatever the
     * server returned, including null, which clears it.
     */
    private Lazy<Consent> lazyConsent = new Lazy<Consent>() {
        @Override
        protected Consent init() {
            return repository.loadConsent();
        }

        @Override
        public void set(Consent value) {
            super.set(value);
            repository.saveConsent(value);
        }
    };

    /**
     * Sends an identity update that carries the consent, then copies only requireConsent from the
     * server's reply onto the cached agent. The cached consent is left unchanged, and the success
     * result carries the consent that was passed in, not one read from the response.
     */
    public void acceptConsent(Consent consent, final AcceptConsentCallback cb) {
        Preconditions.checkNotNull(consent, "[consent] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        // The agent captured here is the instance that gets mutated and saved when the response
        // arrives.
        final Agent agent = get();
        if (agent == null) {
            cb.onAcceptConsentError(new AcceptConsentCallback.Error());
            return;
        }
        updateIdentity(Identity.acceptConsent(consent), new UpdateIdentityCallback() {
            @Override
            public void onUpdateIdentityError(Error error) {
                cb.onAcceptConsentError(new AcceptConsentCallback.Error(Holder.hold(error)));
            }

            @Override
            public void onUpdateIdentitySuccess(Success result) {
                Holder holder = Holder.hold(result);
                // A null extraction means the body did not yield identity data; that counts as an
                // error even though the HTTP call succeeded.
                IdentityExtractor data = IdentityExtractor.extract(result.body());
                if (data == null) {
                    cb.onAcceptConsentError(new AcceptConsentCallback.Error(holder));
                } else {
                    // Mutate, persist, then post, so bus listeners and the callback both see the
                    // stored state.
                    agent.requireConsent(data.identity.attributes.requireConsent);
                    lazyAgent.set(agent);
                    Rtcc.instance().bus().post(agent);
                    cb.onAcceptConsentSuccess(new AcceptConsentCallback.Success(holder, consent));
                }
            }
        });
    }

    /**
     * Returns the cached code or null; no request is made.
     */
    public Code code() {
        return lazyCode.get();
    }

    /**
     * The hash always comes from the usecase, so usecase must be non-null. Environment and hap are
     * added only when an agent is loaded; otherwise the config carries just the hash.
     */
    public Config config(Usecase usecase) {
        final Agent agent = get();
        final Config config = new Config()
                .hash(usecase.hash());
        if (agent != null) {
            config.environment(agent.environment())
                    .hap(agent.hap());
        }
        return config;
    }

    public Consent consent() {
        return lazyConsent.get();
    }

    /**
     * Synchronized only while the request is built and enqueued; the response callbacks run later,
     * outside the lock.
     */
    public synchronized void createCode(final CreateCode create, final CreateCodeCallback cb) {
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        Preconditions.checkNotNull(create, "[create] must not be null");
        final Agent agent = get();
        if (agent == null) {
            logger.e("createCode() expected a valid agent instance");
            cb.onCreateCodeError(new CreateCodeCallback.Error(create));
            return;
        }
        // Only usecases whose call distribution is CODE can produce a pincode; any other usecase
        // fails before a request is sent.
        if (create.usecase().callDistribution() != Usecase.CallDistribution.CODE) {
            logger.e("createCode() expected usecase callDistribution [%s], but found [%s]",
                    Usecase.CallDistribution.CODE,
                    create.usecase().callDistribution());
            cb.onCreateCodeError(new CreateCodeCallback.Error(create));
            return;
        }
        Pincode pincode;
        // Each media needs different fields: SMS uses recipient and country code, EMAIL uses
        // recipient only, URL uses neither. Any other value throws IllegalStateException, and a
        // null media throws NullPointerException from the switch.
        switch (create.media) {
            case SMS:
                pincode = Pincode.sms(create.usecase, create.reference, create.recipient, create.countryCode);
                break;
            case EMAIL:
                pincode = Pincode.email(create.usecase, create.reference, create.recipient);
                break;
            case URL:
                pincode = Pincode.url(create.usecase, create.reference);
                break;
            default:
                throw new IllegalStateException();
        }
        // authToken() reads the cached agent again; it is the same agent checked above unless it
        // was replaced in between, and detectAgentInvalidated catches that case on response.
        api(agent).createPincode(authToken(), JsonApi.wrap(pincode)).enqueue(new Callback<JsonApi.Wrapper<Pincode>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Pincode>> call, Response<JsonApi.Wrapper<Pincode>> response) {
                traceOnResponse(call, response);
                final Holder holder = Holder.hold(call, response);
                // Checked before isSuccessful so that a 401 wipes the state rather than being
                // reported as an ordinary failure.
                if (detectAgentInvalidated(agent, call, response)) {
                    cb.onCreateCodeError(new CreateCodeCallback.Error(holder, create));
                    return;
                }
                if (!response.isSuccessful()) {
                    cb.onCreateCodeError(new CreateCodeCallback.Error(holder, create));
                    return;
                }
                Pincode pincode = JsonApi.Wrapper.unwrap(response.body());
                if (pincode == null) {
                    cb.onCreateCodeError(new CreateCodeCallback.Error(holder, create));
                } else {
                    // The returned pincode's relationships are replaced with ones built from the
                    // request's usecase before it is wrapped as a Code.
                    pincode.relationships = new Pincode.Relationships(create.usecase);
                    final Code code = new Code(pincode);
                    // The new code becomes the current one, replacing any previous code in memory
                    // and storage, and is posted before the caller's callback runs.
                    UniversalAgent.this.lazyCode.set(code);
                    Rtcc.instance().bus().post(code);
                    cb.onCreateCodeSuccess(new CreateCodeCallback.Success(holder, code));
                    // The token sync runs after the callback, and its outcome goes to this
                    // instance's empty callbacks.
                    if (UniversalAgent.this.shouldSyncFcmToken()) {
                        UniversalAgent.this.syncFcmToken(UniversalAgent.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Pincode>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onCreateCodeError(new CreateCodeCallback.Error(Holder.hold(call, t), create));
            }
        });
    }

    /**
     * Unlike the code and identity calls, the response is not checked with detectAgentInvalidated,
     * so a 401 here is reported as an error without wiping the agent. An Rtcc user must exist,
     * although only its presence is checked.
     */
    public void createRecording(Session session, final CreateRecordingCallback cb) {
        Preconditions.checkNotNull(session, "[session] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        final User user = Rtcc.instance().user();
        final String caseReportId = session.caseReportId();
        // session.usecase is dereferenced before the null checks below, so it must be non-null. A
        // product id of 42 becomes "42"; a missing product sends a null product id.
        final String usecase = session.usecase.id();
        final Reference.Product product = session.usecase.product;
        final String productId = product != null ? String.valueOf(product.id) : null;
        // A null or empty case report id fails before any request is sent.
        if (agent == null || user == null || TextUtils.isEmpty(caseReportId)) {
            cb.onCreateRecordingError(new CreateRecordingCallback.Error());
            return;
        }
        Call<JsonApi.Wrapper<Recording>> request = api(agent)
                .createRecording(authToken(), JsonApi.wrap(Recording.create(session, caseReportId, usecase, productId)));
        request.enqueue(new retrofit2.Callback<JsonApi.Wrapper<Recording>>() {
            @Override
            public void onFailure(Call<JsonApi.Wrapper<Recording>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onCreateRecordingError(new CreateRecordingCallback.Error(Holder.hold(call, t)));
            }

            @Override
            public void onResponse(Call<JsonApi.Wrapper<Recording>> call,
                                   Response<JsonApi.Wrapper<Recording>> response) {
                traceOnResponse(call, response);
                Holder holder = Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onCreateRecordingError(new CreateRecordingCallback.Error(holder));
                } else {
                    Recording recording = JsonApi.Wrapper.unwrap(response.body());
                    if (recording == null) {
                        cb.onCreateRecordingError(new CreateRecordingCallback.Error(holder));
                    } else {
                        cb.onCreateRecordingSuccess(new CreateRecordingCallback.Success(holder, recording));
                    }
                }
            }
        });
    }

    /**
     * Always ends in onDeleteCodeSuccess, even on a network failure or an error status; the holder
     * carries the response or throwable so callers can inspect it.
     */
    public void deleteCode(final Code code, final DeleteCodeCallback cb) {
        Preconditions.checkNotNull(code, "[code] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onDeleteCodeError(new DeleteCodeCallback.Error(code));
            return;
        }
        api(agent).deletePincode(authToken(), code.value).enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                logger.e(t);
                next(call, null, t);
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                traceOnResponse(call, response);
                // The return value is ignored here: a 401 still wipes the agent, but the local
                // deletion below proceeds either way.
                detectAgentInvalidated(agent, call, response);
                next(call, response, null);
            }

            // Shared by both outcomes so that the local state is updated identically whether or
            // not the server confirmed the deletion.
            private void next(Call<Void> call, Response<Void> response, Throwable t) {
                code.deleted = true;
                // Reference comparison: the deleted flag is persisted only when the caller passed
                // the very instance that is cached.
                if (UniversalAgent.this.code() == code) {
                    UniversalAgent.this.lazyCode.set(code);
                }
                Code storedCode = UniversalAgent.this.code();
                // Whenever the passed code corresponds to whatever is now stored, the cache is
                // cleared and the deleted code is posted, so listeners receive the instance with
                // deleted set.
                if (code.correspondsTo(storedCode)) {
                    UniversalAgent.this.lazyCode.set(null);
                    Rtcc.instance().bus().post(code);
                }
                cb.onDeleteCodeSuccess(new DeleteCodeCallback.Success(Holder.hold(call, response, t), code));
            }
        });
    }

    /**
     * Fetches a pincode by id. The cache is updated only when the fetched code corresponds to the
     * current one; otherwise the fresh code goes to the caller alone.
     */
    public void fetchCode(String id, final FetchCodeCallback cb) {
        Preconditions.checkNotNull(id, "[id] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onFetchCodeError(new FetchCodeCallback.Error());
            return;
        }
        Call<JsonApi.Wrapper<Pincode>> request = api(agent).getPincode(authToken(), id);
        request.enqueue(new retrofit2.Callback<JsonApi.Wrapper<Pincode>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Pincode>> call, Response<JsonApi.Wrapper<Pincode>> response) {
                traceOnResponse(call, response);
                final Holder holder = Holder.hold(call, response);
                if (detectAgentInvalidated(agent, call, response)) {
                    cb.onFetchCodeError(new FetchCodeCallback.Error(holder));
                    return;
                }
                if (!response.isSuccessful()) {
                    cb.onFetchCodeError(new FetchCodeCallback.Error(holder));
                    return;
                }
                Pincode pincode = JsonApi.Wrapper.unwrap(response.body());
                if (pincode == null) {
                    cb.onFetchCodeError(new FetchCodeCallback.Error(holder));
                    return;
                }
                Code code = new Code(pincode);
                Code currCode = UniversalAgent.this.code();
                if (code.correspondsTo(currCode)) {
                    // The fresh server copy takes on the local state of the cached code before
                    // replacing it, so local state survives the refresh.
                    code.applyState(currCode);
                    UniversalAgent.this.lazyCode.set(code);
                    Rtcc.instance().bus().post(code);
                }
                cb.onFetchCodeSuccess(new FetchCodeCallback.Success(holder, code));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Pincode>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onFetchCodeError(new FetchCodeCallback.Error(Holder.hold(call, t)));
            }
        });
    }

    /**
     * Reads the consent through the identity endpoint and stores it even when the response carries
     * none, which clears the cached consent. Only a non-null consent is posted.
     */
    public void fetchConsent(final FetchConsentCallback cb) {
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onFetchConsentError(new FetchConsentCallback.Error());
            return;
        }
        Call<JsonApi.Wrapper<Identity>> request = api(agent).getConsent(authToken());
        request.enqueue(new retrofit2.Callback<JsonApi.Wrapper<Identity>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Identity>> call, Response<JsonApi.Wrapper<Identity>> response) {
                traceOnResponse(call, response);
                Holder holder = Holder.hold(call, response);
                if (detectAgentInvalidated(agent, call, response)) {
                    cb.onFetchConsentError(new FetchConsentCallback.Error(holder));
                    return;
                }
                if (!response.isSuccessful()) {
                    cb.onFetchConsentError(new FetchConsentCallback.Error(holder));
                    return;
                }
                IdentityExtractor data = IdentityExtractor.extract(response.body());
                if (data == null) {
                    cb.onFetchConsentError(new FetchConsentCallback.Error(holder));
                    return;
                }
                Consent consent = data.consent;
                UniversalAgent.this.lazyConsent.set(consent);
                if (consent != null) {
                    Rtcc.instance().bus().post(consent);
                }
                cb.onFetchConsentSuccess(new FetchConsentCallback.Success(holder, consent));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Identity>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onFetchConsentError(new FetchConsentCallback.Error(Holder.hold(call, t)));
            }
        });
    }

    /**
     * Fetches one usecase and refreshes any cached entries with the same id. Example: cache [A(id
     * 1), B(id 2)] and result id 2 replace index 1, post once and save the list once. If no entry
     * matches, the cache is left alone, but the result is still returned as a success.
     */
    public void fetchUsecase(String id, final FetchUsecaseCallback cb) {
        Preconditions.checkNotNull(id, "[id] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onFetchUsecaseError(new FetchUsecaseCallback.Error());
            return;
        }
        Call<JsonApi.Wrapper<Usecase>> request = api(agent).getUsecase(authToken(), id);
        request.enqueue(new retrofit2.Callback<JsonApi.Wrapper<Usecase>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Usecase>> call, Response<JsonApi.Wrapper<Usecase>> response) {
                traceOnResponse(call, response);
                Holder holder = Holder.hold(call, response);
                if (detectAgentInvalidated(agent, call, response)) {
                    cb.onFetchUsecaseError(new FetchUsecaseCallback.Error(holder));
                    return;
                }
                if (!response.isSuccessful()) {
                    cb.onFetchUsecaseError(new FetchUsecaseCallback.Error(holder));
                    return;
                }
                Usecase result = Wrapper.unwrap(response.body());
                if (result == null) {
                    cb.onFetchUsecaseError(new FetchUsecaseCallback.Error(holder));
                } else {
                    boolean lazyUsecasesInvalidated = false;
                    List<Usecase> usecases = lazyUsecases.get();
                    if (usecases != null && !usecases.isEmpty()) {
                        // Every entry with a matching id is replaced, not just the first, and each
                        // replacement posts the result again.
                        for (int i = 0; i < usecases.size(); i++) {
                            Usecase u = usecases.get(i);
                            // Null entries in the stored list are skipped rather than compared.
                            if (u == null) continue;
                            if (TextUtils.equals(result.id, u.id)) {
                                usecases.set(i, result);
                                Rtcc.instance().bus().post(result);
                                lazyUsecasesInvalidated = true;
                            }
                        }
                    }
                    // The list was edited in place, so set() is only needed to write it to the
                    // repository; it runs once no matter how many entries matched.
                    if (lazyUsecasesInvalidated) {
                        lazyUsecases.set(usecases);
                    }
                    cb.onFetchUsecaseSuccess(new FetchUsecaseCallback.Success(holder, result));
                }
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Usecase>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onFetchUsecaseError(new FetchUsecaseCallback.Error(Holder.hold(call, t)));
            }
        });
    }

    /**
     * There is no usecase-list endpoint here; this runs a full refresh and then reads the cache
     * that applyUpdates filled. A refresh that stored a null list makes this an error.
     */
    public void fetchUsecases(final FetchUsecasesCallback cb) {
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        if (get() == null) {
            cb.onFetchUsecasesError(new FetchUsecasesCallback.Error());
            return;
        }
        refresh(new RefreshCallback() {
            @Override
            public void onRefreshError(Error error) {
                cb.onFetchUsecasesError(new FetchUsecasesCallback.Error(Holder.hold(error)));
            }

            @Override
            public void onRefreshSuccess(Success result) {
                Holder holder = Holder.hold(result);
                List<Usecase> usecases = UniversalAgent.this.usecases();
                if (usecases == null) {
                    cb.onFetchUsecasesError(new FetchUsecasesCallback.Error(holder));
                } else {
                    cb.onFetchUsecasesSuccess(new FetchUsecasesCallback.Success(holder, usecases));
                }
            }
        });
    }

    /**
     * The cached agent, or null when none is registered; almost every public operation starts from
     * this.
     */
    public Agent get() {
        return lazyAgent.get();
    }

    /**
     * Public wipe that also resets FCM state, and posts UnregistrationEvent when an agent was
     * loaded.
     */
    public void invalidate() {
        wipe(get(), true);
    }

    public boolean isAvailable() {
        return get() != null;
    }

    /**
     * Push message telling the device its agent was unregistered. Messages for another agent are
     * logged and ignored, so a stale push cannot wipe a newer registration.
     */
    @Event
    public void onAgentUnregistered(AgentUnregistered message) {
        final Agent agent = get();
        if (agent == null) return;
        if (!message.relatesTo(agent)) {
            logger.e("Invalid [%s]", "agent-unregistered");
            return;
        }
        invalidate(agent);
    }

    /**
     * A new code was created elsewhere: fetchCode loads it, and this callback then stores and
     * posts it unconditionally, replacing any current code. When it corresponds to the current
     * code, fetchCode has already stored and posted it once. Fetch errors are silently ignored.
     */
    @Event
    public void onCodeCreated(final com.lanmezo.universal.fcm.messages.Code.Created message) {
        final Agent agent = get();
        if (!isFeatureAgentEnabled || !isFeatureAgentNotificationsEnabled || agent == null) {
            return;
        }
        fetchCode(message.id(), new FetchCodeCallback() {
            @Override
            public void onFetchCodeError(Error error) {

            }

            @Override
            public void onFetchCodeSuccess(Success result) {
                final Code code = result.code();
                lazyCode.set(code);
                Rtcc.instance().bus().post(code);
            }
        });
    }

    /**
     * Only a message whose id equals the current code's value clears it; a missing code or another
     * id is logged and dropped.
     */
    @Event
    public void onCodeDestroyed(com.lanmezo.universal.fcm.messages.Code.Destroyed message) {
        final Agent agent = get();
        if (!isFeatureAgentEnabled || !isFeatureAgentNotificationsEnabled || agent == null) {
            return;
        }
        Code code = code();
        if (code == null) {
            logger.e("Unknown [%s], no [code] available", "pincode-destroyed");
            return;
        }
        if (!TextUtils.equals(code.value, message.id())) {
            logger.e("Invalid [%s], expecting pincode [%s] but got [%s]", "pincode-destroyed", code.value(), message.id());
            return;
        }
        // Marked deleted before the cache is cleared so bus listeners receive the instance with
        // the flag set.
        code.deleted = true;
        lazyCode.set(null);
        Rtcc.instance().bus().post(code);
    }

    /**
     * Like onCodeCreated, but the fetched code is flagged resent before it is stored and posted.
     */
    @Event
    public void onCodeResent(final com.lanmezo.universal.fcm.messages.Code.Resent message) {
        final Agent agent = get();
        if (!isFeatureAgentEnabled || !isFeatureAgentNotificationsEnabled || agent == null) {
            return;
        }
        fetchCode(message.id(), new FetchCodeCallback() {
            @Override
            public void onFetchCodeError(Error error) {

            }

            @Override
            public void onFetchCodeSuccess(Success result) {
                final Code code = result.code();
                code.resent = true;
                lazyCode.set(code);
                Rtcc.instance().bus().post(code);
            }
        });
    }

    /**
     * Shows the test notification whenever an agent is loaded; unlike the other push handlers, it
     * ignores the feature flags.
     */
    @Event
    public void onFcmTest(Test message) {
        final Agent agent = get();
        if (agent == null) return;
        UniversalNotification.PING.show(context, message);
    }

    /**
     * Runs a sync only when the agent's stored token differs from a non-empty current token; the
     * result goes to this instance's empty callbacks.
     */
    @Event
    public void onFcmTokenUpdateEvent(FcmTokenUpdateEvent event) {
        if (shouldSyncFcmToken()) {
            syncFcmToken(this);
        }
    }

    /**
     * Validates a guest-ready push against the current code in order: a code exists, it is not
     * deleted, the pincode matches, then the usecase matches. The first failed check logs and
     * drops the message.
     */
    @Event
    public void onGuestReady(GuestReady message) {
        final Agent agent = get();
        if (!isFeatureAgentEnabled || !isFeatureAgentNotificationsEnabled || agent == null) {
            return;
        }
        Code code = code();
        if (code == null) {
            logger.e("Unknown [guest-ready], no [code] available");
            return;
        }
        if (code.isDeleted()) {
            logger.e("Invalid [guest-ready], [code] is deleted");
            return;
        }
        if (!message.pincode().equals(code.value())) {
            logger.e("Invalid [guest-ready], expecting pincode [%s] but got [%s]", code.value(), message.pincode());
            return;
        }
        // The message's numeric usecase id is compared as text, so 7 becomes "7" and must equal
        // code.usecaseId() exactly.
        if (!String.valueOf(message.usecaseId()).equals(code.usecaseId())) {
            logger.e("Invalid [guest-ready], expecting usecaseId [%s] but got [%d]", code.usecaseId(), message.usecaseId());
            return;
        }
        String caseReportId = code.caseReportId();
        String messageCaseReportId = message.caseReportId();
        // A case report id is adopted only when the message carries a non-empty one that differs;
        // an empty id in the message keeps the stored one.
        if (!TextUtils.equals(caseReportId, messageCaseReportId) && !TextUtils.isEmpty(messageCaseReportId)) {
            logger.i("Updating case report id [%s] -> [%s]", caseReportId, messageCaseReportId);
            code.caseReportId = messageCaseReportId;
            lazyCode.set(code);
        }
        // The report is sent before the call check, so it goes out even when the notification is
        // suppressed below.
        CaseReports.reportGuestReadyAlt(agent, message);
        // While a call is active, no guest-ready notification is shown.
        if (Rtcc.instance().call().get() != null) {
            logger.e("GuestReady received but a call is in progress, ignoring... ");
            return;
        }
        UniversalNotification.GUEST_READY.show(context, message);
    }

    /**
     * The notification is cancelled first, even when no agent is loaded. A scenario starts only
     * when an agent exists and AgentUsecaseStep can be built from the message.
     */
    public void onGuestReadyAccepted(GuestReady message) {
        logger.d("onGuestReadyAccepted() called with: message = [%s]", message);
        UniversalNotification.GUEST_READY.cancel(context.getApplicationContext(), message);
        final Agent agent = this.get();
        if (agent == null) {
            return;
        }
        CaseReports.reportGuestReadyPrimary(agent, message);
        AgentUsecaseStep step = AgentUsecaseStep.with(message);
        if (step == null) {
            return;
        }
        Universal.start(Scenario.with(step));
    }

    /**
     * Cancels the notification and, if an agent is loaded, reports the refusal; nothing else is
     * started.
     */
    public void onGuestReadyDenied(GuestReady message) {
        logger.d("onGuestReadyDenied() called with: message = [%s]", message);
        UniversalNotification.GUEST_READY.cancel(context.getApplicationContext(), message);
        final Agent agent = this.get();
        if (agent == null) {
            return;
        }
        CaseReports.reportGuestReady(agent, message);
    }

    /**
     * Re-reads the whole identity. A successful response replaces the cached agent data, consent,
     * usecases and code through applyUpdates.
     */
    public void refresh(final RefreshCallback cb) {
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onRefreshError(new RefreshCallback.Error());
            return;
        }
        api(agent).refresh(authToken()).enqueue(new Callback<JsonApi.Wrapper<Identity>>() {
            @Override
            public void onResponse(Call<Wrapper<Identity>> call, Response<Wrapper<Identity>> response) {
                traceOnResponse(call, response);
                final Holder holder = Holder.hold(call, response);
                if (detectAgentInvalidated(agent, call, response)) {
                    cb.onRefreshError(new RefreshCallback.Error(holder));
                    return;
                }
                if (!response.isSuccessful()) {
                    cb.onRefreshError(new RefreshCallback.Error(holder));
                    return;
                }
                IdentityExtractor data = IdentityExtractor.extract(response.body());
                if (data == null) {
                    cb.onRefreshError(new RefreshCallback.Error(holder));
                    return;
                }
                // applyUpdates runs before the callback so that usecases(), consent() and code()
                // in the success result already hold the new data.
                applyUpdates(data, agent);
                cb.onRefreshSuccess(new RefreshCallback.Success(holder, agent, usecases(), consent(), code()));
                if (UniversalAgent.this.shouldSyncFcmToken()) {
                    UniversalAgent.this.syncFcmToken(UniversalAgent.this);
                }
            }

            @Override
            public void onFailure(Call<Wrapper<Identity>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onRefreshError(new RefreshCallback.Error(Holder.hold(call, t)));
            }
        });
    }

    /**
     * Always targets the default environment, not a current agent's. Step one creates an
     * authorization token and builds the new agent; step two refreshes with that token; only then
     * is the old state wiped and replaced. A failure at either step leaves the previous agent
     * untouched.
     */
    public void register(final Registration registration, final RegisterCallback callback) {
        Preconditions.checkNotNull(registration, "[registration] must not be null");
        Preconditions.checkNotNull(callback, "[callback] must not be null");
        // Captured once so the new agent and both requests use the same environment even if the
        // default setting changes mid-flow.
        final Environment env = defaultEnv();
        final AgentApi api = api(env);
        // Carries the agent built in the registration response over to the refresh response.
        final AtomicReference<Agent> agentRef = new AtomicReference<>();
        // Every path of the chain reports through this wrapper, so isRegistering is cleared before
        // the caller is told. RegistrationEvent is posted after the caller's success callback.
        final RegisterCallback cb = new RegisterCallback() {

            @Override
            public void onRegisterError(Error error) {
                isRegistering.set(false);
                callback.onRegisterError(error);
            }

            @Override
            public void onRegisterSuccess(Success result) {
                isRegistering.set(false);
                callback.onRegisterSuccess(result);
                Rtcc.instance().bus().post(new RegistrationEvent(result.agent));
            }
        };
        // Only one registration may run at a time. A concurrent call fails immediately with an
        // empty holder, answered directly so the pending registration stays marked.
        if (!isRegistering.compareAndSet(false, true)) {
            logger.e("Registration already pending...");
            callback.onRegisterError(new RegisterCallback.Error(Holder.hold(null, null, null)));
            return;
        }
        // Refresh response for the new token; the same checks as refresh(), except that there is
        // no detectAgentInvalidated, since the new agent is not cached yet.
        Callback<JsonApi.Wrapper<Identity>> refreshCallback = new Callback<Wrapper<Identity>>() {

            @Override
            public void onFailure(Call<Wrapper<Identity>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onRegisterError(new RegisterCallback.Error(Holder.hold(call, null, t)));
            }

            @Override
            public void onResponse(Call<Wrapper<Identity>> call, Response<Wrapper<Identity>> response) {
                traceOnResponse(call, response);
                if (!response.isSuccessful()) {
                    cb.onRegisterError(new RegisterCallback.Error(Holder.hold(call, response, null)));
                    return;
                }
                IdentityExtractor data = IdentityExtractor.extract(response.body());
                if (data == null) {
                    cb.onRegisterError(new RegisterCallback.Error(Holder.hold(call, response, null)));
                    return;
                }
                // Invalidate the current agent
                Agent agent = UniversalAgent.this.get();
                // False keeps the device's FCM state for the new agent. The old agent is read just
                // before, so UnregistrationEvent names it.
                UniversalAgent.this.wipe(agent, false);
                agent = agentRef.get();
                // Sets the new agent as current (persisted and posted) together with its consent,
                // usecases and code.
                applyUpdates(data, agent);
                cb.onRegisterSuccess(new RegisterCallback.Success(Holder.hold(call, response), agent));
            }
        };
        // Create an agent registration
        Callback<JsonApi.Wrapper<Registration>> registrationCallback = new Callback<Wrapper<Registration>>() {

            @Override
            public void onFailure(Call<Wrapper<Registration>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onRegisterError(new RegisterCallback.Error(Holder.hold(call, null, t)));
            }

            @Override
            public void onResponse(Call<Wrapper<Registration>> call,
                                   Response<Wrapper<Registration>> response) {
                traceOnResponse(call, response);
                if (!response.isSuccessful()) {
                    cb.onRegisterError(new RegisterCallback.Error(Holder.hold(call, response, null)));
                    return;
                }
                Registration result = Wrapper.unwrap(response.body());
                if (result == null) {
                    cb.onRegisterError(new RegisterCallback.Error(Holder.hold(call, response, null)));
                    return;
                }
                // Built locally and not cached yet; it becomes current only after the refresh
                // succeeds.
                Agent agent = Agent.create(result, env);
                agentRef.set(agent);
                // The token is built from the new agent directly, because authToken() reads get(),
                // which still returns the previous agent or null at this point.
                Bearer authToken = Bearer.with(agent.token());
                api.refresh(authToken).enqueue(refreshCallback);
            }
        };
        // Starts the chain; the registration request itself carries no bearer token.
        api.createAuthorizationToken(JsonApi.wrap(registration)).enqueue(registrationCallback);
    }

    /**
     * Asks the server to send a test push, which arrives later through onFcmTest. The request's
     * outcome is reported separately from that push.
     */
    public void requestNotificationTest(final RequestNotificationTestCallback cb) {
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onRequestNotificationTestError(new RequestNotificationTestCallback.Error());
            return;
        }
        Call<Void> request = api(agent).createNotificationTest(authToken());
        request.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                traceOnResponse(call, response);
                Holder holder = Holder.hold(call, response);
                if (detectAgentInvalidated(agent, call, response)) {
                    cb.onRequestNotificationTestError(new RequestNotificationTestCallback.Error(holder));
                    return;
                }
                if (!response.isSuccessful()) {
                    cb.onRequestNotificationTestError(new RequestNotificationTestCallback.Error(holder));
                } else {
                    cb.onRequestNotificationTestSuccess(new RequestNotificationTestCallback.Success(holder));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onRequestNotificationTestError(new RequestNotificationTestCallback.Error(Holder.hold(call, t)));
            }
        });
    }

    /**
     * Needs no agent: it uses the default environment and sends no bearer token. The result is
     * posted on the bus after the callback.
     */
    public void requestTemporaryToken(TemporaryToken temporaryToken, final RequestTemporaryTokenCallback cb) {
        Preconditions.checkNotNull(temporaryToken, "[temporaryToken] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        Call<JsonApi.Wrapper<TemporaryToken>> request = defaultApi().createTemporaryToken(JsonApi.wrap(temporaryToken));
        request.enqueue(new Callback<JsonApi.Wrapper<TemporaryToken>>() {
            @Override
            public void onFailure(Call<JsonApi.Wrapper<TemporaryToken>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onRequestTemporaryTokenError(new RequestTemporaryTokenCallback.Error(Holder.hold(call, t), temporaryToken));
            }

            @Override
            public void onResponse(Call<JsonApi.Wrapper<TemporaryToken>> call,
                                   Response<JsonApi.Wrapper<TemporaryToken>> response) {
                traceOnResponse(call, response);
                Holder holder = Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onRequestTemporaryTokenError(new RequestTemporaryTokenCallback.Error(holder, temporaryToken));
                    return;
                }
                TemporaryToken result = Wrapper.unwrap(response.body());
                if (result == null) {
                    cb.onRequestTemporaryTokenError(new RequestTemporaryTokenCallback.Error(holder, temporaryToken));
                    return;
                }
                cb.onRequestTemporaryTokenSuccess(new RequestTemporaryTokenCallback.Success(holder, result));
                Rtcc.instance().bus().post(result);
            }
        });
    }

    /**
     * On success the caller's code is flagged resent. It is persisted and posted only when it is
     * the cached instance itself; the response body is checked for presence but not otherwise
     * used.
     */
    public void resendCode(final Code code, final ResendCodeCallback cb) {
        Preconditions.checkNotNull(code, "[code] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onResendCodeError(new ResendCodeCallback.Error(code));
            return;
        }
        Bearer authToken = authToken();
        // The pincode value is both the path id and the content of the resend body.
        Call<JsonApi.Wrapper<Pincode>> request = api(agent).resendPincode(authToken, code.value, JsonApi.wrap(Pincode.resend(code.value)));
        request.enqueue(new Callback<JsonApi.Wrapper<Pincode>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Pincode>> call, Response<JsonApi.Wrapper<Pincode>> response) {
                traceOnResponse(call, response);
                Holder holder = Holder.hold(call, response);
                if (detectAgentInvalidated(agent, call, response)) {
                    cb.onResendCodeError(new ResendCodeCallback.Error(holder, code));
                    return;
                }
                if (!response.isSuccessful()) {
                    cb.onResendCodeError(new ResendCodeCallback.Error(holder, code));
                    return;
                }
                Pincode result = Wrapper.unwrap(response.body());
                if (result == null) {
                    cb.onResendCodeError(new ResendCodeCallback.Error(holder, code));
                    return;
                }
                code.resent = true;
                if (UniversalAgent.this.code() == code) {
                    UniversalAgent.this.lazyCode.set(code);
                    Rtcc.instance().bus().post(code);
                }
                cb.onResendCodeSuccess(new ResendCodeCallback.Success(holder, code));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Pincode>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onResendCodeError(new ResendCodeCallback.Error(Holder.hold(call, t), code));
            }
        });
    }

    /**
     * A token already marked resent is refused locally, so each TemporaryToken object is resent
     * successfully at most once. Like requestTemporaryToken, this needs no agent.
     */
    public void resendTemporaryToken(TemporaryToken temporaryToken, final ResendTemporaryTokenCallback cb) {
        Preconditions.checkNotNull(temporaryToken, "[temporaryToken] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        if (temporaryToken.isResent) {
            cb.onResendTemporaryTokenError(new ResendTemporaryTokenCallback.Error(temporaryToken));
            return;
        }
        String id = temporaryToken.id();
        Call<JsonApi.Wrapper<TemporaryToken>> request =
                defaultApi().resendTemporaryToken(id, JsonApi.wrap(TemporaryToken.resend(temporaryToken)));
        request.enqueue(new Callback<JsonApi.Wrapper<TemporaryToken>>() {
            @Override
            public void onFailure(Call<JsonApi.Wrapper<TemporaryToken>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onResendTemporaryTokenError(new ResendTemporaryTokenCallback.Error(Holder.hold(call, t), temporaryToken));
            }

            @Override
            public void onResponse(Call<JsonApi.Wrapper<TemporaryToken>> call,
                                   Response<JsonApi.Wrapper<TemporaryToken>> response) {
                traceOnResponse(call, response);
                Holder holder = Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onResendTemporaryTokenError(new ResendTemporaryTokenCallback.Error(holder, temporaryToken));
                    return;
                }
                TemporaryToken result = Wrapper.unwrap(response.body());
                // A reply for a different id counts as an error. The id check compares against
                // temporaryToken.id(), so that id must be non-null here.
                if (result == null || !temporaryToken.id().equals(result.id)) {
                    cb.onResendTemporaryTokenError(new ResendTemporaryTokenCallback.Error(holder, temporaryToken));
                } else {
                    // The caller's object is flagged and returned, not the server's copy.
                    temporaryToken.isResent = true;
                    cb.onResendTemporaryTokenSuccess(new ResendTemporaryTokenCallback.Success(holder, temporaryToken));
                    Rtcc.instance().bus().post(temporaryToken);
                }
            }
        });
    }

    /**
     * Sends a prospect without any agent, through the default environment and with no bearer
     * token; the server's copy of the lead is returned on success.
     */
    public void sendLead(Lead lead, final SendLeadCallback cb) {
        Preconditions.checkNotNull(lead, "[lead] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        Call<JsonApi.Wrapper<Lead>> request =
                defaultApi().createProspect(JsonApi.wrap(lead));
        request.enqueue(new Callback<JsonApi.Wrapper<Lead>>() {
            @Override
            public void onFailure(Call<JsonApi.Wrapper<Lead>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onSendLeadError(new SendLeadCallback.Error(Holder.hold(call, t), lead));
            }

            @Override
            public void onResponse(Call<JsonApi.Wrapper<Lead>> call,
                                   Response<JsonApi.Wrapper<Lead>> response) {
                traceOnResponse(call, response);
                Holder holder = Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onSendLeadError(new SendLeadCallback.Error(holder, lead));
                    return;
                }
                Lead result = Wrapper.unwrap(response.body());
                if (result == null) {
                    cb.onSendLeadError(new SendLeadCallback.Error(holder, lead));
                    return;
                }
                cb.onSendLeadSuccess(new SendLeadCallback.Success(holder, result));
            }
        });
    }

    /**
     * False when no agent is loaded; otherwise compares the token the agent last stored against
     * the current FCM token.
     */
    public boolean shouldSyncFcmToken() {
        Agent agent = get();
        if (agent == null) return false;
        String fcmToken = agent.fcmToken();
        String token = Universal.fcm().token();
        return shouldSyncFcmToken(fcmToken, token);
    }

    /**
     * On success only the local status string is updated; the response body is ignored, and no
     * agent invalidation check is done.
     */
    public void startRecording(Recording recording, final StartRecordingCallback cb) {
        Preconditions.checkNotNull(recording, "[recording] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onStartRecordingError(new StartRecordingCallback.Error(recording));
            return;
        }
        Call<JsonApi.Wrapper<Recording>> request = api(agent).updateRecording(authToken(),
                recording.id(), JsonApi.wrap(Recording.started(recording)));
        request.enqueue(new Callback<JsonApi.Wrapper<Recording>>() {
            @Override
            public void onFailure(Call<JsonApi.Wrapper<Recording>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onStartRecordingError(new StartRecordingCallback.Error(Holder.hold(call, t), recording));
            }

            @Override
            public void onResponse(Call<JsonApi.Wrapper<Recording>> call,
                                   Response<JsonApi.Wrapper<Recording>> response) {
                traceOnResponse(call, response);
                Holder holder = Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onStartRecordingError(new StartRecordingCallback.Error(holder, recording));
                } else {
                    // Local bookkeeping only, so the caller's object reflects the state the server
                    // accepted.
                    recording.attributes.status = "started";
                    cb.onStartRecordingSuccess(new StartRecordingCallback.Success(holder, recording));
                }
            }
        });
    }

    /**
     * Same flow as startRecording, but the local recording object is not changed on success.
     */
    public void stopRecording(Recording recording, final StopRecordingCallback cb) {
        Preconditions.checkNotNull(recording, "[recording] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onStopRecordingError(new StopRecordingCallback.Error(recording));
            return;
        }
        Call<JsonApi.Wrapper<Recording>> request =
                api(agent).updateRecording(authToken(), recording.id(), JsonApi.wrap(Recording.completed(recording)));
        request.enqueue(new Callback<JsonApi.Wrapper<Recording>>() {
            @Override
            public void onFailure(Call<JsonApi.Wrapper<Recording>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onStopRecordingError(new StopRecordingCallback.Error(Holder.hold(call, t), recording));
            }

            @Override
            public void onResponse(Call<JsonApi.Wrapper<Recording>> call,
                                   Response<JsonApi.Wrapper<Recording>> response) {
                traceOnResponse(call, response);
                Holder holder = Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onStopRecordingError(new StopRecordingCallback.Error(holder, recording));
                } else {
                    cb.onStopRecordingSuccess(new StopRecordingCallback.Success(holder, recording));
                }
            }
        });
    }

    /**
     * Gets the current token from FirebaseInstanceId, sends it as an identity update, and on
     * success stores on the agent the fcmToken echoed in the server's reply. The success result
     * carries the token that was requested.
     */
    public void syncFcmToken(final SyncFcmTokenCallback callback) {
        Preconditions.checkNotNull(callback, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            callback.onSyncFcmTokenError(new SyncFcmTokenCallback.Error());
            return;
        }
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        // The builder takes the application context; only the token is set on this
                        // update.
                        Identity identity = new Identity.Builder(context)
                                .fcmToken(token)
                                .build();
                        UniversalAgent.this.updateIdentity(identity, new UpdateIdentityCallback() {
                            @Override
                            public void onUpdateIdentityError(Error error) {
                                logger.e("FCM Token update failure");
                                callback.onSyncFcmTokenError(new SyncFcmTokenCallback.Error(Holder.hold(error)));
                            }

                            @Override
                            public void onUpdateIdentitySuccess(Success result) {
                                logger.i("FCM Token update success");
                                Holder holder = Holder.hold(result);
                                IdentityExtractor data = IdentityExtractor.extract(result.body());
                                if (data == null) {
                                    callback.onSyncFcmTokenError(new SyncFcmTokenCallback.Error(holder));
                                } else {
                                    // The token comes from the response, so the stored value
                                    // matches what the server recorded, which shouldSyncFcmToken
                                    // compares against later.
                                    agent.fcmToken(data.identity.attributes.fcmToken);
                                    lazyAgent.set(agent);
                                    Rtcc.instance().bus().post(agent);
                                    callback.onSyncFcmTokenSuccess(new SyncFcmTokenCallback.Success(holder, token));
                                }
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failing to get the instance id is reported with only the exception in the
                // holder.
                callback.onSyncFcmTokenError(new SyncFcmTokenCallback.Error(Holder.hold(null, null, e)));
            }
        });
    }

    /**
     * Always clears local state and reports success, whether the server delete failed or
     * succeeded; the holder carries the outcome. The raw agent token is sent, not a Bearer header.
     */
    public void unregister(final UnregisterCallback cb) {
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onUnregisterError(new UnregisterCallback.Error());
            return;
        }
        Call<Void> request = api(agent).deleteAuthorizationToken(agent.token());
        request.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                traceOnResponse(call, response);
                next(call, response, null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                traceOnFailure(call, t);
                next(call, null, t);
            }

            private void next(Call<Void> call, Response<Void> response, Throwable t) {
                UniversalAgent.this.invalidate(agent);
                cb.onUnregisterSuccess(new UnregisterCallback.Success(Holder.hold(call, response, t)));
            }
        });
    }

    /**
     * Linear lookup in the cached list that returns the first usecase with that id; an empty id or
     * empty cache gives null without searching.
     */
    public Usecase usecase(String id) {
        if (TextUtils.isEmpty(id)) return null;
        List<Usecase> usecases = lazyUsecases.get();
        if (usecases != null && !usecases.isEmpty()) {
            for (Usecase u : usecases) {
                if (TextUtils.equals(id, u.id())) return u;
            }
        }
        return null;
    }

    /**
     * A read-only view over the cached list; null when nothing is stored.
     */
    public List<Usecase> usecases() {
        List<Usecase> usecases = lazyUsecases.get();
        return usecases == null ? null : Collections.unmodifiableList(usecases);
    }

    private AgentApi api(Agent agent) {
        return api(agent.environment());
    }

    /**
     * A missing environment falls back to PROD.
     */
    private AgentApi api(Environment env) {
        if (env == null) {
            env = Environment.PROD;
        }
        return Apis.get(AgentApi.class, env);
    }

    /**
     * Replaces all cached state from one identity response, in this order: agent, consent,
     * usecases, code. Each is persisted and posted. Usecases are stored and posted as a Usecases
     * wrapper even when the list is null; consent and code are posted only when non-null. A null
     * code clears the current one.
     */
    private void applyUpdates(IdentityExtractor data, Agent agent) {
        agent.update(data.identity);
        agent.update(data.included);
        lazyAgent.set(agent);
        Rtcc.instance().bus().post(agent);
        Consent consent = data.consent;
        lazyConsent.set(consent);
        if (consent != null) {
            Rtcc.instance().bus().post(consent);
        }
        List<Usecase> usecases = data.usecases;
        lazyUsecases.set(usecases);
        Rtcc.instance().bus().post(new Usecases(usecases));
        Code prevCode = lazyCode.get();
        Code nextCode = data.code;
        if (nextCode != null) {
            // When the new code corresponds to the old one, it takes on the old one's local state
            // before replacing it.
            if (nextCode.correspondsTo(prevCode)) {
                nextCode.applyState(prevCode);
            }
        }
        lazyCode.set(nextCode);
        if (nextCode != null) {
            Rtcc.instance().bus().post(nextCode);
        }
    }

    /**
     * Built from whichever agent is cached at the moment of the call; with no agent, the bearer
     * carries a null token.
     */
    private Bearer authToken() {
        Agent agent = get();
        return Bearer.with(agent != null ? agent.token() : null);
    }

    private AgentApi defaultApi() {
        return api(defaultEnv());
    }

    /**
     * Reads the configured default environment each time, falling back to PROD when none is set.
     */
    private Environment defaultEnv() {
        Environment env = Universal.settings().defaultEnvironment().get();
        if (env == null) env = Environment.PROD;
        return env;
    }

    /**
     * Returns true when the response no longer applies. A reference change means the agent was
     * wiped or replaced while the request was in flight; it is rejected without touching state. A
     * 401 for the same agent wipes everything, with FCM reset. Example: agent A sends, register()
     * installs B, and A's response then returns true. A 500 for A returns false and is handled by
     * the caller's isSuccessful check.
     */
    private boolean detectAgentInvalidated(Agent ref, Call<?> call, Response<?> response) {
        Agent agent = get();
        if (ref != agent) return true;
        if (!response.isSuccessful() && response.code() == 401) {
            invalidate(ref);
            return true;
        }
        return false;
    }

    /**
     * Every path that invalidates the agent also resets FCM state; only register() wipes without
     * that.
     */
    private void invalidate(Agent ref) {
        wipe(ref, true);
    }

    /**
     * Example: stored "a" and current "b" gives true; stored null and current "b" gives true;
     * equal tokens give false; an empty or null current token always gives false.
     */
    private static boolean shouldSyncFcmToken(String fcmToken, String curToken) {
        return !TextUtils.isEmpty(curToken) && (!TextUtils.equals(fcmToken, curToken));
    }

    /**
     * Logs method, URL and the throwable's message at error level.
     */
    private static void traceOnFailure(Call<?> call, Throwable t) {
        Request request = call.request();
        logger.e(request.method() + " " + request.url() + " [" + t.getMessage() + "]", t);
    }

    /**
     * Logs method, URL, status code and message at debug level for every response, successful or
     * not.
     */
    private static void traceOnResponse(Call<?> call, Response<?> response) {
        Request request = call.request();
        logger.d("%s %s [%s %s]", request.method(), request.url(), response.code(), response.message());
    }

    /**
     * Sends an identity update for the cached agent. A reference change, a 401 and any other error
     * status all reach onUpdateIdentityError with the same holder; a 401 also wipes the state
     * first. On success the raw body is passed on for callers to extract.
     */
    private void updateIdentity(Identity identity, UpdateIdentityCallback cb) {
        Preconditions.checkNotNull(identity, "[identity] must not be null");
        Preconditions.checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onUpdateIdentityError(new UpdateIdentityCallback.Error());
            return;
        }
        Call<JsonApi.Wrapper<Identity>> update = api(agent).updateIdentity(authToken(), JsonApi.wrap(identity));
        update.enqueue(new Callback<JsonApi.Wrapper<Identity>>() {

            @Override
            public void onFailure(Call<Wrapper<Identity>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onUpdateIdentityError(new UpdateIdentityCallback.Error(Holder.hold(call, t)));
            }

            @Override
            public void onResponse(Call<Wrapper<Identity>> call,
                                   Response<Wrapper<Identity>> response) {
                traceOnResponse(call, response);
                if (detectAgentInvalidated(agent, call, response) || !response.isSuccessful()) {
                    cb.onUpdateIdentityError(new UpdateIdentityCallback.Error(Holder.hold(call, response)));
                } else {
                    cb.onUpdateIdentitySuccess(new UpdateIdentityCallback.Success(Holder.hold(call, response),
                            response.body()));
                }
            }
        });
    }

    /**
     * Clears agent, code, usecases and consent, each in memory and in the repository, then resets
     * media. FCM state is reset only when resetFcm is true. register() passes false so the device's
     * FCM state carries over to the new agent. UnregistrationEvent is posted whenever removedAgent
     * is non-null, regardless of resetFcm.
     */
    private void wipe(Agent removedAgent, boolean resetFcm) {
        lazyAgent.set(null);
        lazyCode.set(null);
        lazyUsecases.set(null);
        lazyConsent.set(null);
        Universal.media().invalidate();
        if (resetFcm) {
            Universal.fcm().invalidate();
        }
        // removedAgent was captured by the caller before the fields were cleared, so the event
        // names the agent that was removed, not the current (now null) one.
        if (removedAgent != null) {
            Rtcc.instance().bus().post(new UnregistrationEvent(removedAgent));
        }
    }

    /**
     * Results of syncs started internally with this as the callback end here and are discarded.
     */
    @Override
    public void onSyncFcmTokenError(SyncFcmTokenCallback.Error error) {

    }

    @Override
    public void onSyncFcmTokenSuccess(SyncFcmTokenCallback.Success result) {

    }
}

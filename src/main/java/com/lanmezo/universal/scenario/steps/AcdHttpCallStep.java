/*
 * Asks Universal.guest() for an agent for the given partner when executed, and tracks the
 * HttpAcdRequest that comes back. Updates arrive first through the requestAgent callback and later
 * as data channel messages prefixed "@INCOMING_REQUEST@" that carry the same JSON shape. Both
 * paths go through handleHttpAgentRequestResponse, which posts a pending request on the Rtcc bus
 * and interrupts the step otherwise. interrupt() cancels a known request, clears it, then runs the
 * superclass interrupt.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.guest.AgentHttpAcd;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.guest.UniversalGuest;
import com.lanmezo.universal.model.Moshi;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

public class AcdHttpCallStep extends AcdCallStep implements UniversalGuest.RequestAgentCallback, UniversalGuest.CancelAgentCallback {

    private static final String PREFIX_INCOMING_REQUEST = "@INCOMING_REQUEST@";

    private final String partner;

    private HttpAcdRequest httpAcdRequest;

    AcdHttpCallStep(Session session, String partner) {
        super(session);
        this.partner = partner;
    }

    private void handleHttpAgentRequestResponse(AgentHttpAcd.Result.Data data) {
        // Each update builds a new request object from the data, replacing the previous one.
        httpAcdRequest = new HttpAcdRequest(
                data.id,
                data.partner,
                data.estimatedTime,
                data.status
        );
        if (!httpAcdRequest.isPending()) {
            // The field was assigned just above, so this interrupt() sends cancelAgent for the
            // request that is no longer pending.
            interrupt();
            return;
        }
        rtcc.bus().post(httpAcdRequest);
    }

    public HttpAcdRequest agentRequest() {
        // This is null before the first response arrives and again after an interrupt.
        return httpAcdRequest;
    }

    @Override
    protected void execute() {
        super.execute();
        Universal.guest().requestAgent(session(), partner, this);
    }

    @Override
    protected void interrupt() {
        if (httpAcdRequest != null) {
            Universal.guest().cancelAgent(session(), httpAcdRequest, this);
            // The field is cleared so that a second interrupt does not send another cancel.
            httpAcdRequest = null;
        }
        super.interrupt();
    }

    @Override
    protected void onBind(Scenario scenario) {
        super.onBind(scenario);
    }

    /**
     * Handles agent request updates received over the data channel.
     * @param ev the DataChannel event
     */
    @Override
    protected void onDataChannelMessage(DataChannelOutOfBandEvent ev) {
        // The superclass handles the ACD info and call request prefixes first; a message matching
        // none of the prefixes is ignored by both.
        super.onDataChannelMessage(ev);
        byte[] payload = ev.payload();
        if (payload == null) {
            return;
        }
        String msg = new String(payload);
        if (msg.startsWith(PREFIX_INCOMING_REQUEST)) {
            String json = msg.substring(PREFIX_INCOMING_REQUEST.length());
            AgentHttpAcd.Result.Data data = Moshi.fromJson(AgentHttpAcd.Result.Data.class, json);
            // When Moshi yields null for the JSON, the message is dropped and the current request
            // stays as it was.
            if (data != null) {
                handleHttpAgentRequestResponse(data);
            }
        }
    }

    @Override
    public void onRequestAgentError() {
        Universal.logger().e("onRequestAgentError");
        interrupt();
    }

    @Override
    public void onRequestAgentSuccess(AgentHttpAcd.Result.Data data) {
        handleHttpAgentRequestResponse(data);
    }

    /**
     * Cancel results change nothing here, because interrupt() has already cleared the request
     * locally.
     */
    @Override
    public void onCancelAgentError() {

    }

    @Override
    public void onCancelAgentSuccess() {

    }
}

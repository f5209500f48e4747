package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an identity document into the identity and the resources included with it: the consent
 * to accept, the usecases and the pending code.
 */
final class IdentityExtractor {

    final Identity identity;
    final JsonApi.Included[] included;
    Consent consent;
    final List<Usecase> usecases = new ArrayList<>();
    Code code;

    private IdentityExtractor(Identity identity, JsonApi.Included[] included) {
        this.identity = identity;
        this.included = included;
    }

    /** Null for a document without an identity. */
    static IdentityExtractor extract(JsonApi.Wrapper<Identity> document) {
        final Identity identity = JsonApi.Wrapper.unwrap(document);
        if (identity == null || identity.attributes == null) return null;
        final IdentityExtractor data = new IdentityExtractor(identity, document.included);
        if (document.included != null) {
            for (JsonApi.Included include : document.included) {
                if (include instanceof Consent) data.consent = (Consent) include;
                else if (include instanceof Usecase) data.usecases.add((Usecase) include);
                else if (include instanceof Pincode) data.code = new Code((Pincode) include);
            }
        }
        return data;
    }
}

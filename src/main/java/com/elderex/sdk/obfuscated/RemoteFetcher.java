package com.elderex.sdk.obfuscated;

import android.content.Context;

/**
 * Loads the beacon regions and, with the same requester, the application settings.
 */
public final class RemoteFetcher extends AreaLoader {
    private final ResponseListener applicationListener;

    public RemoteFetcher(Context context, AreaManager manager, ResponseListener areasListener, ResponseListener applicationListener) {
        super(context, manager, areasListener);
        this.applicationListener = applicationListener;
    }

    @Override
    public void sendRequest() {
        // One requester carries both requests: send(requester) issues the inherited area request,
        // then the settings request follows with the manager's namespace.
        VolleyRequester requester = new VolleyRequester(this.context);
        send(requester);
        RequestSpec spec = new RequestSpec(this.manager.sdk.baseUrl + BeaconManager.getApplicationQueryPath(), this.applicationListener);
        spec.namespace = this.manager.namespace;
        requester.sendRequest(spec);
    }
}

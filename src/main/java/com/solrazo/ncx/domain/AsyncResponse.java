package com.solrazo.ncx.domain;

import java.util.List;

/**
 * Callback for the background web calls; both methods run on the main thread.
 */
public interface AsyncResponse {

    void receiveListResponse(List list);

    void receiveObjectResponse(MTraderDocument document);
}

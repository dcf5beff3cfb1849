/*
 * Callbacks NetworkTask calls with the response, a failure, and completion.
 */
package de.priratra.network;

import org.apache.http.HttpResponse;

public interface NetworkTaskExcecutor {

	void doInBackground(HttpResponse http_response);

	void handleException(Exception e);
	
	void onNetworkTaskFinished();

}

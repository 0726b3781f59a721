package hr.ellelix.mbotanicar.database;

/**
 * Outcome of SendDataAsyncTask: the reply body when Successful, otherwise the error text.
 */
public class ServerResponse {
	public boolean Successful;
	public String Message;

	public ServerResponse(boolean successful, String message) {
		Successful = successful;
		Message = message;
	}
}

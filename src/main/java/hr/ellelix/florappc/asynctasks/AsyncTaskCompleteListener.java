/*
 * Callback the async tasks use to hand a result back.
 */
package hr.ellelix.florappc.asynctasks;

public interface AsyncTaskCompleteListener<T> {
	public void onTaskComplete(T result);
}

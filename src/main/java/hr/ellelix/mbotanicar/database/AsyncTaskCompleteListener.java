package hr.ellelix.mbotanicar.database;

/**
 * Callback invoked when an asynchronous task has finished.
 */
public interface AsyncTaskCompleteListener<T> {
	/**
	 * 
	 * @param result result of the finished task
	 */
	public void onTaskComplete(T result);
}

package com.elrizo.RomanticSongs2019;

import android.os.AsyncTask;

/**
 * A cancellable background load of params[0]; params[1] and params[2] go back to the listener as
 * param1 and param2 on the main thread.
 */
public abstract class AsyncLoader extends AsyncTask<Object, Object, Object> {
	public interface OnAsyncLoadListener {
		void onAsyncLoad(Object result, Object param1, Object param2);
		void onAsyncLoadCancelled(Object progress, Object param1, Object param2);
	}

	protected final OnAsyncLoadListener listener;
	private Object param1;
	private Object param2;

	protected AsyncLoader(OnAsyncLoadListener listener) {
		this.listener = listener;
	}

	/** Runs in the background. */
	protected abstract Object load(Object source);

	@Override
	protected Object doInBackground(Object... params) {
		param1 = params.length > 1 ? params[1] : null;
		param2 = params.length > 2 ? params[2] : null;
		return load(params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onAsyncLoad(result, param1, param2);
	}

	@Override
	protected void onCancelled(Object progress) {
		listener.onAsyncLoadCancelled(progress, param1, param2);
	}
}

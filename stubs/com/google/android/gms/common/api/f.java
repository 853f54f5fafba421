package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' API client (obfuscated names as MainService calls them),
 * which can't be had here. It needs no remote service: connecting reports a(Bundle) to the
 * connection callbacks on the main thread, and the location stand-in asks Android's own
 * LocationManager through the client's context.
 */
public class f {
	/** Connection callbacks: a(Bundle) connected, a(int) suspended. */
	public interface b {
		void a(Bundle connectionHint);

		void a(int cause);
	}

	/** Connection failure callback. */
	public interface c {
		void a(com.google.android.gms.common.b_2 result);
	}

	/** The client builder. */
	public static class a {
		private final f client;

		public a(Context context) {
			client = new f(context);
		}

		public a a(b callbacks) {
			client.callbacks = callbacks;
			return this;
		}

		public a a(c failureListener) {
			return this;
		}

		public a a(com.google.android.gms.common.api.a api) {
			return this;
		}

		public f b() {
			return client;
		}
	}

	private final Context context;
	private b callbacks;
	private boolean connected = false;

	f(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** Connects, reporting to the callbacks on the main thread. */
	public void e() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connected = true;
				if (callbacks != null) {
					callbacks.a((Bundle) null);
				}
			}
		});
	}

	/** Is connected. */
	public boolean j() {
		return connected;
	}

	/** Disconnects. */
	public void g() {
		connected = false;
	}
}

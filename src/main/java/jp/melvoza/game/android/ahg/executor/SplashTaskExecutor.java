package jp.melvoza.game.android.ahg.executor;

/**
 * The one executor of the splash screen's start-up tasks.
 */
public class SplashTaskExecutor extends SynchronizedAsyncRunnableExecutor {

	private static final SplashTaskExecutor instance = new SplashTaskExecutor();

	private SplashTaskExecutor() {
	}

	public static SplashTaskExecutor getInstance() {
		return instance;
	}
}
